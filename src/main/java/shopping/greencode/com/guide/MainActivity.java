package shopping.greencode.com.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import shopping.greencode.com.guide.fragments.FCategory;
import shopping.greencode.com.guide.fragments.FDiscount;
import shopping.greencode.com.guide.fragments.FFavorites;
import shopping.greencode.com.guide.fragments.FItemsList;
import shopping.greencode.com.guide.fragments.FMain;
import shopping.greencode.com.guide.fragments.FMap;
import shopping.greencode.com.guide.map.MyLocation;
import shopping.greencode.com.guide.push.Push;

public class MainActivity extends ActionBarActivity implements IMain
{
	
	
	//Адрес серевера и констатны
	public static String LOG = "MyLog";
	/**
	 * Starts empty; onCreate prefixes URL, which makes it equal to URL.
	 */
	public static String URL_API = ""; //Адрес серевера к api
	public static String URL = "http://discount-guide.example/discount/"; //Адрес серевера
	public static String URL_MAIN_CATEGORY = "getMainCategory.php"; //Запрос на получение категорий
	public static String URL_COMPANIES = "getCompanies.php"; //Запрос на получение компаний
	public static String URL_ITEMS = "getItems.php";
	public static String URL_ITEM = "getItem.php";
	public static String URL_CITY = "getCity.php";
	public static String URL_SET_TOKEN = "setToken.php";
	public static String URL_SET_FAVORITE = "setFavorite.php";
	public static String URL_GET_FAVORITE = "getFavorites.php";
	public static String URL_AUT = "authorize.php";
	public static String URL_GET_MAP = "getMap.php"; //Запрос на все точки где можно сам проходит поиск
	public static String URL_GET_COMPANY_PAGE = "getCompanyPage.php"; //Запрос на страницу компании или филиала
	public static String URL_GET_CONTACT = "getContact.php"; //Запрос на получение контактную информацию для всех филиалов/компаний
	public static String URL_GET_DISCOUNT = "getDiscount.php";

	
	Push push; //Клас для работы с push service
	AuthorizeClass authorizeClass; //Клас для авторизация
	FavoriteManager favoriteManager;
	
	FragManager fragManage; //Клас для управления фрагментами
	SharedPreferences sPref; //Объект для сохранения данных
	ActionBar actionBar; //Объект для Toolsbar
	View BottomTools; //Toolsbar
	
	//Клас для работы с координатами
	MyLocation location;
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Static fields outlive the activity, so the guard stops a second prefix when the activity
		// is recreated.
		if(!URL_API.startsWith(URL)) URL_API = URL + URL_API; //Формоирование адреса для API
		setContentView(R.layout.activity_main); //Установка лэйаута
		// This fMain is the instance btn1 reopens, not the one opened in the savedInstanceState
		// check below.
		fCategory = new FCategory();
		fDiscount = new FDiscount();
		fMain = new FMain();
		// Offline, push and authorizeClass stay null; getAuthorizeClass then returns null, and
		// onResume/onPause check push.
		if(ConnectingToInternet())
		{
			push = new Push(this); //Создание менеджера для работы с push содержимо
			authorizeClass = new AuthorizeClass(this);
		}
		else
		{
			Toast.makeText(this, "Оффлайн режим", Toast.LENGTH_SHORT).show();
		}
		favoriteManager = new FavoriteManager(this);
		//Настройка Actionbar (включение вывода названия и кнопки назад)
		actionBar = getSupportActionBar();
		// Replaces all display options with custom view only; the home flags below turn the home
		// button back on, so keep this call first.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.hide();
		actionBar.setCustomView(R.layout.title); //установка готового лэйаута для отображения названия
		actionBar.setHomeButtonEnabled(true); 
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		//Создание клаcса для управления фрагментами
		fragManage = new FragManager(getSupportFragmentManager(), R.id.content_frame);
		
		// On recreation the system restores the visible fragment, but FragManager history starts
		// empty, so back() returns false and the activity handles back.
		if (savedInstanceState == null) {
			fragManage.setFragment(new FMain(), true); //Открытие первого фрагмента
		}
		location = new MyLocation(this); //Создание клаcса для управления координатами
		location.locationStart(); //Запрос на координаты пользователя
		//Обработчик события нажатия на Toolsbar
		ToolsBarListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View btn)
			{
				switch (btn.getId())
				{
					case R.id.btn1:
							// Clearing first leaves this fMain as the only history entry.
							getFragManager().
									clearHistory(). //Очистка стека фрагментов
									setFragment(fMain, true); //Установка нового фрагмента
						break;
					case R.id.btn2:
						getFragManager().setFragment(new FFavorites(), true);
						break;
					case R.id.btn3:
							FMap map = new FMap(); //Новый фрагмент
							Bundle bnd = new Bundle(); //Объект для передачи данных на новый фрагмент
							bnd.putString("type","all"); //Передача
							// Arguments have to be set before the fragment is attached, which
							// setFragment does next.
							map.setArguments(bnd); //так как фрагмент не был запущен ранее, поэтому отложенная передача
							getFragManager().setFragment(map, true); //Установка нового фрагмента
						break;
					case R.id.btn4:
							FItemsList items = new FItemsList();
							Bundle data = new Bundle(); //Объект для передачи данных на новый фрагмент
							data.putString("type","top"); //Передача
							items.setArguments(data); //так как фрагмент не был запущен ранее, поэтому отложенная передача
							getFragManager().setFragment(items, true); //Установка нового фрагмента
						break;
				}
                // Fragments are notified after navigation for every toolbar button.
                if(toolsInterface != null)
                {
                    toolsInterface.onButtonClick(btn.getId());
                }
			}
		};
		// No listener until a fragment registers one through setToolsInterface.
		toolsInterface = null;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
	@Override
	public FavoriteManager getFavoriteManager()
	{
		return favoriteManager;
	}
	@Override
	public AuthorizeClass getAuthorizeClass()
	{
		return authorizeClass;
	}
	ToolsInterface toolsInterface;
	public  interface ToolsInterface
	{
		void onButtonClick(int id);
	}
	public void setToolsInterface(ToolsInterface _toolsInterface)
	{
		toolsInterface = _toolsInterface;
	}
	@Override protected void onResume()
	{
		super.onResume();
		if(push != null) push.onResume(); //В оффлайн режиме push не создается
	}
	@Override protected void onPause()
	{
		if(push != null) push.onPause();
		super.onPause();
	}
	FCategory fCategory;
	FDiscount fDiscount;
	FMain fMain;
	View.OnClickListener ToolsBarListener;
	@Override
	public View getBottomToolsBar()
	{
		// Each call inflates a new view with no parent; BottomTools keeps only the latest one.
		BottomTools = getLayoutInflater().inflate(R.layout.bottom_toolsbar, null); //ToolsBar (Разметка в bottom_toolsbar.xml)
		BottomTools.findViewById(R.id.btn1).setOnClickListener(ToolsBarListener);
		BottomTools.findViewById(R.id.btn2).setOnClickListener(ToolsBarListener);
		BottomTools.findViewById(R.id.btn3).setOnClickListener(ToolsBarListener);
		BottomTools.findViewById(R.id.btn4).setOnClickListener(ToolsBarListener);
		return BottomTools;
	}
	@Override
	public LatLng getLocation()
	{
		return location.getLocation();
	}

	@Override public int getLanguage()
	{
        // Always 1 in this code.
        return 1;
	}
    //Скрытие клавиатуры при нажатии в другом месте
    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {

        final View v = getCurrentFocus( );
        if ( v == null )
            return super.dispatchTouchEvent( ev );

        if ( (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                && v instanceof EditText
                && !v.getClass().getName().startsWith( "android.webkit." ) ) {
            int[] scrcoords = new int[ 2 ];
            v.getLocationOnScreen( scrcoords );
            // Converts the raw touch into the view's parent coordinates. A view with left 20 at
            // screen x 120, touched at raw x 130, gives 130 + 20 - 120 = 30.
            float x = ev.getRawX( ) + v.getLeft() - scrcoords[ 0 ];
            float y = ev.getRawY( ) + v.getTop() - scrcoords[ 1 ];
            // A touch outside the focused field's bounds hides the keyboard; the event is still
            // dispatched normally.
            if ( x < v.getLeft() || x > v.getRight( ) || y < v.getTop( ) || y > v.getBottom( ) )
                hideKeyboard( this );
        }
        return super.dispatchTouchEvent( ev );
    }
    public static void hideKeyboard( Activity activity ) {
        if ( activity == null || activity.getWindow( ) == null || activity.getWindow( ).getDecorView( ) == null )
            return;
        InputMethodManager imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( activity.getWindow( ).getDecorView( ).getWindowToken( ), 0 );
    }


	@Override
	public FragManager getFragManager()
	{
		return fragManage;
	}
	
	@Override
	public void setTitle(CharSequence title)
	{
		((TextView)findViewById(R.id.title)).setText(title); //Установка текста на Label
	}

    @Override
    public void setToolsBar(Boolean visible)
    {
        // Shows or hides only when the state actually changes.
        if( visible == true && actionBar.isShowing() == false) { actionBar.show(); }
        else if( actionBar.isShowing() == true && visible == false) { actionBar.hide(); }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		//если нажатие на кнопку назад
		if (id == android.R.id.home) {
			// The home arrow uses the same back logic as the hardware key.
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed()
	{
		// The open screen is asked first and may keep the key (closing a search, a dialog or a list).
		// Only when FragManager has no earlier entry does the system back run, which finishes the
		// activity.
		if(fragManage.current != null && !fragManage.current.onBackPress()) return;
		if(fragManage.back() == false)
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public void saveText(String TextID, String _text)
	{
		//Создание соединения для доступа к настройкам
        sPref = getPreferences(MODE_PRIVATE);
		//Установка значений для сохранения
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(TextID, _text); 
		// commit() writes synchronously before returning.
		ed.commit(); //Сохранение настроек
	}

	@Override
	public String loadText(String TextID)
	{
		sPref = getPreferences(MODE_PRIVATE); //Создание соединения для доступа к настройкам
		// getPreferences uses a file private to this activity; a missing key yields "".
		return sPref.getString(TextID, ""); //Запрос
	}
	@Override
	public Double loadDouble(String TextID)
	{
		sPref = getPreferences(MODE_PRIVATE); //Создание соединения для доступа к настройкам
		// A missing key parses "0", giving 0.0; a non-numeric stored value throws
		// NumberFormatException.
		return Double.parseDouble(sPref.getString(TextID, "0")); //Запрос
	}
    public boolean ConnectingToInternet()
    {
        ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            // True if any network reports CONNECTED.
            if (info != null) for (int i = 0; i < info.length; i++) if (info[i].getState() == NetworkInfo.State.CONNECTED) return true;
        }
        return false;
    }
}
