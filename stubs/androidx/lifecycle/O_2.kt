// Stand-in for a bundled library's plain ViewModel.
package androidx.lifecycle

class O_2 : ViewModel()
