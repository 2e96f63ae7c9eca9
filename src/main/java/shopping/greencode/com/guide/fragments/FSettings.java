/*
 * Shows three switches; the first enables or disables the other two and dims the push panel, while
 * the second and third have empty listeners.
 */
package shopping.greencode.com.guide.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import shopping.greencode.com.guide.MyFragment;
import shopping.greencode.com.guide.R;

public class FSettings extends MyFragment {
    View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(view==null) {
            view = inflater.inflate(R.layout.fragment_settings, container, false);
            final Switch sw1=(Switch) view.findViewById(R.id.sw1);
            sw1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    View panel=view.findViewById(R.id.push_panel);
                    // Unchecked makes sw2 and sw3 non-clickable and draws the panel at half
                    // opacity; checked restores both. It runs only on a change, so the starting
                    // state comes from the layout.
                    if(!sw1.isChecked()){
                        setClickable(false);
                        panel.setAlpha(0.5f);
                    }
                    else {
                        setClickable(true);
                        panel.setAlpha(1f);
                    }
                }
            });
            ((Switch) view.findViewById(R.id.sw2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                }
            });
            ((Switch) view.findViewById(R.id.sw3)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                }
            });
        }
        // Toolbar and title are set on every call, even when the cached view is reused.
        iMain.setToolsBar(true);
        iMain.setTitle("Настройки");
        return view;
    }
    /**
     * Only clickability changes; the two switches keep their checked state.
     */
    void setClickable(Boolean flag){
        ((Switch) view.findViewById(R.id.sw2)).setClickable(flag);
        ((Switch) view.findViewById(R.id.sw3)).setClickable(flag);
    }
}
