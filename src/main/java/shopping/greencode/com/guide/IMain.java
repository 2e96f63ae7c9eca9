package shopping.greencode.com.guide;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/**
 * Implemented by the host activity; MyFragment casts its activity to this type when it is
 * attached.
 */
public interface IMain
{
	void setTitle(CharSequence title); //Установить новое название страницы
	void setToolsBar(Boolean visible); //Установить видимость ToolsBar
	View getBottomToolsBar(); //Получить BottomToolsBar
	void onBackPressed(); //Нажатие на кнопку назад
	LatLng getLocation(); //Получить текущие координаты пользователя
	FragManager getFragManager(); //Получить объект для управления фрагментами
	AuthorizeClass getAuthorizeClass(); //Получить AuthorizeClass
	FavoriteManager getFavoriteManager(); //FavoriteManager
	int getLanguage();
	void saveText(String key, String _text);
	String loadText(String key);
	/**
	 * The value is stored as text and parsed on read.
	 */
	Double loadDouble(String key);
	boolean ConnectingToInternet();
	void setToolsInterface(MainActivity.ToolsInterface toolsInterface);
}
