package shopping.greencode.com.guide;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Основной клас любого фрагмента
 */
public class MyFragment extends Fragment
{
    public IMain iMain; //Интерфейс для работы с главной активити
    private ResultListener listener; //Интерфейс для получения данных из фрагмента
    private ResultListener managerListener; //Интерфейс для связи с FragManager
    @Override @Nullable public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data)
    {
        return super.onCreateView(inflater, container, data);
    }
    @Override public void onAttach(Activity activity)
    {
        // Throws ClassCastException if the host activity does not implement IMain.
        iMain = (IMain)activity;
        super.onAttach(activity);
    }
    /**
     * Закрытие фрагмента с передачей результата
     */
    public void closeFragment(Object data)
    {
        // The manager goes back first, then the caller's listener runs on a screen attached again.
        // Requires the fragment to have been shown through FragManager.setFragment, which sets managerListener.
        managerListener.onResult(null);
        if(listener != null)
        {
            listener.onResult(data);
        }
    }
    public void onCloseFragment()
    {

    }
    /**
     * Package-private, so only classes in this package such as FragManager can set it.
     */
    void setManagerListener(ResultListener _managerListener) { managerListener = _managerListener; }
    public Boolean onBackPress() {
        return true;
    }
    public void setResultListener(ResultListener _listener) { listener = _listener; }
    public interface ResultListener
    {
        void onResult(Object data);
    }
}
