/*
 * Downloads bitmaps from URLs one at a time. The first request starts an ImageLoader and clears
 * free, and later ones wait in items in arrival order. When a loader finishes or is cancelled,
 * loadNext starts the head of items, or sets free again when items is empty. Each result goes to
 * the request's OnLoadListener if it has one, otherwise to LoadComplete with its tag.
 */
package shopping.greencode.com.guide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

//Загрузчик изображение
public class ImageManager
{
	Boolean free = true;
	ArrayList<image> items = new ArrayList<image>();
	ImageLoader il;
	
	public void loadImage(String url, Object tag)
	{
		// Skips a tag that is already waiting in items, compared by reference; a tag that is
		// loading right now is not in items, so it can be queued again.
		if(!checkImage(tag))
		{
			if(free)
			{
				free = false;
				//Загрузка изображение
				il = new ImageLoader(new image(url).setTag(tag));
				il.execute();
			}
			else
			{
				items.add(new image(url).setTag(tag));
			}
		}
	}
	
	/**
	 * Unlike loadImage, nothing here checks for duplicate requests.
	 */
	public void loadImageL(String url, OnLoadListener listener)
	{
		if(free)
		{
			free = false;
			//Загрузка изображение
			il = new ImageLoader(new image(url).setListener(listener));
			il.execute();
		}
		else
		{
			items.add(new image(url).setListener(listener));
		}
		
	}

	/**
	 * Receives the results of tag-based loads; the body is empty, so a subclass has to override
	 * it.
	 */
	public void LoadComplete(Object tag, Bitmap result){}

    public interface OnLoadListener
    {
        void onComplete(Bitmap bit);
    }
	
	public Boolean checkImage(Object tag)
	{
		Boolean finded = false;
		for(int i=0; items.size()>i; i++)
		{
			if(items.get(i).tag == tag)
			{
				finded = true;
				break;
			}
		}
		return finded;
	}
	
	/**
	 * The cancelled loader's onCancelled calls loadNext, so the next queued image still starts.
	 */
	public void stopLoad()
	{
		if(!free)
		{
			il.cancel(true);
		}
	}
	
	private class image
	{
		String url;
		Object tag;
		OnLoadListener listener;
		public image(String _url, OnLoadListener _listener){ url = _url; listener = _listener; }
		public image(String _url){ url = _url; }
		public image setTag(Object _tag){ tag = _tag; return this; }
		public image setListener(OnLoadListener _listener){ listener = _listener; return this; }
		public OnLoadListener getListener(){ return listener; }
	}
	
	class ImageLoader extends AsyncTask<Void, Void, Bitmap>
	{
		image item;
		public ImageLoader(image _item){ item = _item; }
		@Override
		protected Bitmap doInBackground(Void... params)
		{
            InputStream input = null;
			try
			{
				URL urlConn = new URL(item.url);
				input = urlConn.openStream();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// If the URL could not be opened, input is null and decodeStream returns null, so the
			// receiver can get a null bitmap.
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			try
			{
				if(input != null) input.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap result)
		{
			if(item.listener != null){ item.listener.onComplete(result); }
			else { LoadComplete(item.tag,result); }
			loadNext();
			System.gc();
		}
		@Override
		protected void onCancelled()
		{
			// A cancelled loader never reaches onPostExecute, so the queue goes on from here.
			loadNext();
		}
		void loadNext()
		{
			//Проверка на наличие необработанных задач загрузки
			if(items.size() == 0){ free = true; }
			else
			{
				//Загрузка изображение
				il = new ImageLoader(items.get(0));
				il.execute();
				items.remove(0);
			}
		}
	}
}
