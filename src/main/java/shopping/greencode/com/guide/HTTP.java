/*
 * Sends one form-encoded POST at a time on an AsyncTask and hands the response text back on the UI
 * thread. Post starts an HTTP_request only while isFree is true, so a call made while a request
 * runs is dropped, not queued. The answer goes to the OnAnswerListener if one was given, otherwise
 * to PostAnswer with the caller's tag. Any exception during the request shows a toast, then the
 * listener gets (true, null) or PostAnswer gets "error".
 */
package shopping.greencode.com.guide;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HTTP {
    Context context;

    public interface OnAnswerListener
    {
        void onAnswer(Boolean error, String answer);
    }
    public HTTP(Context con)
    {
        context = con;
    }
    HTTP_request request;
    /**
     * True while no request is running; both Post overloads check it, and onPostExecute and
     * stopHTTP set it back.
     */
    Boolean isFree = true;
    /**
     * The listener is left null here, so the answer is delivered through PostAnswer together with
     * this tag.
     */
    public void Post(Object tag, String[][] arr, String url)
    {
        if(isFree)
        {
            request = new HTTP_request(tag, arr, null);
            request.execute(url);
            isFree = false;
        }
    }
    public void Post(String[][] arr, String url, OnAnswerListener list)
    {
        if(isFree)
        {
            request = new HTTP_request(arr, null, list);
            request.execute(url);
            isFree = false;
        }
    }
    public Boolean isFree()
    {
        return isFree;
    }
    /**
     * Receives the answers of tag-based posts; the body is empty, so a subclass has to override it
     * to use them.
     */
    public void PostAnswer(Object tag, String answer)
    {

    }
    /**
     * A cancelled task does not reach onPostExecute, so isFree is reset here instead.
     */
    public void stopHTTP()
    {
        if(!isFree)
        {
            request.cancel(true);
            isFree = true;
        }
    }
    class HTTP_request extends AsyncTask<String, Void, Void>
    {
        final HttpClient Client = new DefaultHttpClient();

        /**
         * Both Post overloads pass null for key.
         */
        Object tag; String[][] arrayPost; OnAnswerListener listener; String key;
        String Content; //результат
        String Error = null; //Если произошла ошибка
        public HTTP_request(Object _tag, String[][] arr, String _key)
        {
            arrayPost = arr;
            tag = _tag;
            key = _key;
        }
        public HTTP_request(String[][] arr, String _key, OnAnswerListener _list)
        {
            arrayPost = arr;
            listener = _list;
            key = _key;
        }
        @Override
        protected Void doInBackground(String... urls)
        {
            try
            {
                HttpPost httppost = new HttpPost(urls[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
                if(arrayPost != null)
                {
                    // Each row of arrayPost becomes one form field, with index 0 as the name and
                    // index 1 as the value, e.g. {{"offset","0"}} sends offset=0.
                    for(int i = 0; arrayPost.length > i; i++)
                        nameValuePair.add(new BasicNameValuePair(arrayPost[i][0], arrayPost[i][1]));
                }
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string and throws for a status of 300
                // or above, which lands in the catch and so in the error branch.
                Content = Client.execute(httppost, responseHandler);
            }
            catch (Exception e)
            {
                Error = e.toString();
            }
            finally
            {
                // Each request has its own client, so its connections are closed with it.
                Client.getConnectionManager().shutdown();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void unused)
        {
            if(Error == null)
            {
                if(listener != null)
                {
                    listener.onAnswer(false, Content);
                }
                else
                {
                    PostAnswer(tag, Content);
                } //вызов обработчика полученного результата
            }
            else //при ошибок показывается Toast
            {
                Toast.makeText(context, "Ошибка сервера", Toast.LENGTH_SHORT).show();
                if(listener != null)
                {
                    listener.onAnswer(true, null);
                }
                else
                {
                    PostAnswer(tag, "error");
                }
            }
            // Reset only after the callbacks, so a Post called from inside a listener still sees
            // isFree false and is ignored.
            isFree = true;
            request = null;
        }
    }
}
