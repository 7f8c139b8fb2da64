// Stand-in for the bundled fragment library's ViewModel that keeps fragment state.
package androidx.fragment.app

import androidx.lifecycle.ViewModel

class k0_2(@JvmField val stateAutomaticallySaved: Boolean) : ViewModel()
