/*
 * Shows a single image: the first entry of the array passed to setData, drawn as a bitmap into the
 * inflated layout. The view is built once and reused, and each call hides the tools bar.
 */
package shopping.greencode.com.guide.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import shopping.greencode.com.guide.MyFragment;
import shopping.greencode.com.guide.R;
import shopping.greencode.com.guide.items.IImage;

/**
 * Фрагмент, показывающий изображение
 */
public class FImage extends MyFragment {


    ViewPager pager;
    IImage images[];
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_image_pager, container, false);
            ((ImageView)view.findViewById(R.id.image)).setImageBitmap(images[0].getBtm());
        }
        iMain.setToolsBar(false);
        return view;
    }//конец onCreateView


    /**
     * Must be called before the view is first created, with at least one image, because
     * onCreateView reads images[0].
     */
    public void setData(IImage images[]){
        this.images = images;
    }

}//конец finle
