/*
 * Home screen whose four buttons open favourites, categories, discounts and settings through
 * iMain's fragment manager. The categories fragment is stored under the key "category" and reused
 * on later clicks, while the other three are created anew each time.
 */
package shopping.greencode.com.guide.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import shopping.greencode.com.guide.MyFragment;
import shopping.greencode.com.guide.R;

public class FMain extends MyFragment {
	
	View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Listeners are attached only when the view is first built; a reused view keeps its
		// listeners.
		if(view==null){
		view = inflater.inflate(R.layout.fragment_main, container, false);
		
		
		View.OnClickListener listener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
					case R.id.btn1:
						iMain.getFragManager().setFragment(new FFavorites(),true);

						break;

					case R.id.btn2:
						MyFragment frag = iMain.getFragManager().getSaveFragment("category");
						if(frag==null) {
							frag = iMain.getFragManager().saveFragment("category", new FCategory());
						}
						iMain.getFragManager().setFragment(frag,true);
						break;

					case R.id.btn3:
						iMain.getFragManager().setFragment(new FDiscount(),true);
						break;

					case R.id.btn4:
						iMain.getFragManager().setFragment(new FSettings(),true);
						break;
				}

			}};

			view.findViewById(R.id.btn1).setOnClickListener(listener);
			view.findViewById(R.id.btn2).setOnClickListener(listener);
			view.findViewById(R.id.btn3).setOnClickListener(listener);
			view.findViewById(R.id.btn4).setOnClickListener(listener);

			view.findViewById(R.id.authorize).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(iMain.getAuthorizeClass().isLogin()){

					}
				}
			});
		}
		// Runs on every show, including when the kept view is reused, so the bottom tools bar is
		// hidden each time.
		iMain.setToolsBar(false);
		
		return view;
	}
}
