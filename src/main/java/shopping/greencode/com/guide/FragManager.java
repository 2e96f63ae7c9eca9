package shopping.greencode.com.guide;

import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;

//Класс для управления фрагментами приложения
public class FragManager
{
	FragmentManager fragmentManager; //Менеджер фрагментов
	MyFragment current; //Текущий активный фрагмент
	ArrayList<MyFragment> fragments; //Список фрагментов
	int template; //id layout для заполнения фрагментами
	HashMap<String, MyFragment> saveFragments; //Список сохраненно фрагментов
	/**
	 * template is the container view id; every replace() in this class swaps the fragment inside
	 * that one container.
	 */
	public FragManager(FragmentManager _fragmentManager, int _template)
	{
		fragmentManager = _fragmentManager;
		template = _template;
		fragments = new ArrayList<MyFragment>();
		saveFragments = new HashMap<String, MyFragment>();
	}
	//Функция для сохранения фрагмента
	public MyFragment saveFragment(String key, MyFragment fragment)
	{
		saveFragments.put(key, fragment);
		return fragment;
	}
	//Получить сохраненнный фрагмент
	public MyFragment getSaveFragment(String key)
	{
		MyFragment fragment = null;
		try
		{
			fragment = saveFragments.get(key);
		}
		catch(Exception e)
		{}
		return fragment;
	}
	//Открыть сохраненный фрагмент
	public void openSaveFragment(String key, Boolean fullClean)
	{
		MyFragment fragment = getSaveFragment(key);
		if(fragment != null)
		{
			setFragment(fragment, fullClean);
		}
	}
	public void setFragment(MyFragment _fragment, Boolean fullClean, MyFragment.ResultListener listener)
	{
		_fragment.setResultListener(listener);
		setFragment(_fragment, fullClean);
	}
	public void setFragment(MyFragment _fragment, Boolean fullClean)
	{
		// Only fullClean == true records the fragment in history; otherwise it is shown but back()
		// never returns to it.
		if(fullClean){ fragments.add(_fragment); } //Сохранение фрагмента в список фрагментов
		_fragment.setManagerListener(
			new MyFragment.ResultListener()
			{
				@Override
				public void onResult(Object obj)
				{
					back(); //Возращение к предыдущему фрагменту
				}
			}
		);
		/**
		 * Событие вызываемое при закрытии фрагмента и выхода из него
		 */
		try
		{
			// On the first call current is null; the exception is swallowed so the first fragment
			// still opens.
			current.onCloseFragment();
		}
		catch(Exception e){}
		current = _fragment; //Установка нового текущего фрагмента
		fragmentManager.beginTransaction()
				.replace(template, current)
				.commit(); //Установка на экран нового фрагмента
	}
	
	/**
	 * Returns this so a setFragment call can be chained right after clearing.
	 */
	public FragManager clearHistory()
	{
		fragments.clear();
		return this;
	}
	public Boolean back() //Переход к предыдущему фрагменту
	{
		Boolean flag = false;
		// Needs at least two history entries; with one or none it returns false and the caller
		// handles back itself.
		if(fragments.size() > 1)
		{
			// Drops the top only when it is the fragment on screen, then shows the new top; a
			// fragment shown without history goes back to the last recorded one. onCloseFragment
			// is not called on this path.
			if(current == fragments.get(fragments.size()-1)) fragments.remove(fragments.size()-1);
			current = fragments.get(fragments.size()-1); //Предыдущий фрагмент
			fragmentManager.beginTransaction()
					.replace(template, current)
					.commit(); //Установка на экран нового фрагмента
			flag = true;
		}
		return flag;
	}
}
