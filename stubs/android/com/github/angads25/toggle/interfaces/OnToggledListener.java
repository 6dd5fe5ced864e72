// Stand-in for com.github.angads25 toggle's OnToggledListener (no registry here serves the
// library): told when the user toggles a switch.
package com.github.angads25.toggle.interfaces;

import com.github.angads25.toggle.model.ToggleableView;

public interface OnToggledListener {
    void onSwitched(ToggleableView toggleableView, boolean isOn);
}
