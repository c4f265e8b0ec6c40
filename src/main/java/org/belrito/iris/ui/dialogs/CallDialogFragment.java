/*
 * DialogFragment subclass with no members of its own, so it behaves as the base class.
 */
package org.belrito.iris.ui.dialogs;

import androidx.fragment.app.DialogFragment;

public class CallDialogFragment extends DialogFragment {
}
