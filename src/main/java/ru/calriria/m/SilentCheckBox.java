/*
 * Check box that remembers its listener, so setCheckedSilently can detach it, change the state and
 * reattach it, while user clicks are still reported as before.
 */
package ru.calriria.m;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * Check box whose state can also be changed without calling its listener.
 */
public class SilentCheckBox extends AppCompatCheckBox {

    private OnCheckedChangeListener listener;

    public SilentCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setCheckedSilently(boolean checked) {
        // Detaching the listener first keeps setChecked from firing the remembered listener.
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }
}
