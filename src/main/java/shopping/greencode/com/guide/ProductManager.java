package shopping.greencode.com.guide;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import shopping.greencode.com.guide.items.IItems;

//Класс для управления товаров и списков
public class ProductManager
{
	OnResult listener; //Слушатель событий
	
	/**
	 * The only type getItems handles; any other type cancels the running request and sends
	 * nothing.
	 */
	public static int ITEM_DISCOUNT = 0; //Тип запроса товаров с скидкой
	HTTP http; //HTTP запрос
	int currentType; //Тип запроса
	String word; //Для поиска
	int offset; //Смешения
	Activity activity; 
	public ProductManager(Activity _activity)
	{
		offset = 0;
		word = "";
		http = new HTTP(_activity);
		activity = _activity;
	}
	public interface OnResult
	{
		void onResult(IItems[] items);
	}
	public HTTP getHttp()
	{
		return http;
	}
	public void cancel()
	{
		http.stopHTTP();
	}
	//Установка OnResult 
	public ProductManager setListener(OnResult _listener)
	{
		listener = _listener;
		return this;
	}
	public void getItems(int type)
	{
		// HTTP drops a Post while busy, so the running request is cancelled first.
		http.stopHTTP();
		currentType = type; //Новый тип запроса
		// offset is always sent as "0" from this method.
		offset = 0; //Сброс смещения
		if(type == ITEM_DISCOUNT)
		{
			LatLng loc = ((IMain)activity).getLocation();
			String[][] arr;
			// "word" is sent only when it is non-empty.
			if(word.length() > 0)
			{
				arr = new String[][]{{"offset", ""+offset},
										{"latitude", ""+loc.latitude},
										{"longitude", ""+loc.longitude},
										{"word", word}};
			}
			else
			{
				arr = new String[][]{{"offset", ""+offset},
										{"latitude", ""+loc.latitude},
										{"longitude", ""+loc.longitude}};
			}
			http.Post(arr, MainActivity.URL_API + MainActivity.URL_GET_DISCOUNT, new HTTP.OnAnswerListener()
				{
					@Override
					public void onAnswer(Boolean error, String answer)
					{
						// On error the listener is not called at all.
						if(error == false)
						{
							parseItem(answer);
						}
					}
				});
		}
	}
	public void setWord(String _word)
	{
		word = _word;
		// Reruns the last type; before any getItems call currentType is 0, which is ITEM_DISCOUNT.
		getItems(currentType);
	}
	public String getWord()
	{
		return word;
	}
	//Обработчик результата
	void parseItem(String answer)
	{
		// On a parse failure an error toast is shown and the listener gets an empty array.
		IItems[] items = null;
		try
		{
			JSONArray ja = new JSONArray(answer); //Массив json
			
			int len = ja.length(); //Количество полученных элементов
			items = new IItems[len]; //Приготовление массива
			for (int i = 0; len > i; i++)
			{
				JSONObject j = ja.getJSONObject(i); //Разбор одного элемента массива json
				items[i] = new IItems(
					j.getInt("id"), //id
					j.getInt("category_id"), //id node категории
					j.getInt("company_id"), //id компании
					j.getString("name"), //Название товара
					
					j.getDouble("price"), //Цена
					j.getDouble("price_discount"), //Цена со скидкой
					j.getDouble("discount"), //Скидка
					j.getString("category_name"), //Название категории
					j.getString("company_name"), //Название компании
					
					j.getDouble("dist"), //Расстояние от клиента
					j.getInt("view"), //Количество просмотров
					MainActivity.URL + j.getString("image"), //Ссылка на изображение товара
                    j.getString("date_discount"),
					j.getInt("local_id"));
			}
		}
		catch(Exception e)
		{
			items = new IItems[0];
			Toast.makeText(activity, "Ошибка", Toast.LENGTH_SHORT).show();
		}
		// listener must be set before the response arrives.
		listener.onResult(items);
	}
}
