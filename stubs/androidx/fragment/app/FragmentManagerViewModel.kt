// Stand-in for the fragment library's ViewModel that keeps fragment state; the library keeps it package-private.
package androidx.fragment.app

import androidx.lifecycle.ViewModel

class FragmentManagerViewModel(@JvmField val stateAutomaticallySaved: Boolean) : ViewModel()
