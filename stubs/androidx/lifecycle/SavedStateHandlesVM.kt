// Stand-in for the lifecycle library's ViewModel that holds saved-state handles; the library keeps it internal.
package androidx.lifecycle

class SavedStateHandlesVM : ViewModel()
