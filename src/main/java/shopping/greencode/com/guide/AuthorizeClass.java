/*
 * Keeps the user's signed-in state and stores it as JSON text under "user_settings" through
 * MainActivity's loadText and saveText. The constructor restores user_id and the online flag.
 * Authorize posts the credentials to the auth endpoint, and the server reply is parsed in
 * CHTTP.PostAnswer, which sets isLogin from the "aut" field, saves on success and notifies the
 * onAuthorization listener. LogOut posts a logout request with its own answer listener, which
 * clears isLogin and saves when there is no error, then calls the OnLogOut callback.
 */
package shopping.greencode.com.guide;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

public class AuthorizeClass {
    int user_id;
    Boolean isLogin = false;
    MainActivity main;
    onAuthorization iface;
    CHTTP http;
    OnLogOut onLogOut;

    public AuthorizeClass(MainActivity main){
        this.main = main;
        http = new CHTTP(main);
        try{
            // A missing or unreadable setting is swallowed, so the defaults stay: user_id 0 and
            // isLogin false. If "user_id" was read but "online" fails, the read id is kept.
            JSONObject j = new JSONObject(main.loadText("user_settings"));
            user_id = j.getInt("user_id");
            isLogin = j.getBoolean("online");
        }catch (Exception ignored){
        }
    }

    public int getUserId() {
        return user_id;
    }

    public boolean isLogin(){
        return isLogin;
    }

    public void Authorize(String login, String password){
        Log.d(MainActivity.LOG, "user id = "+user_id);
        // The stored user_id goes along as a decimal string; it is "0" before any id has been set
        // or loaded.
        http.Post(1, new String[][]{
                {"key", "login"},
                {"login", login},
                {"password", password},
                {"user_id", ""+user_id},
        }, MainActivity.URL_API+MainActivity.URL_AUT);
    }

    public void LogOut(OnLogOut listener){
        onLogOut = listener;
        HTTP.OnAnswerListener lis = new HTTP.OnAnswerListener(){
            @Override
            public void onAnswer(Boolean error, String answer) {
                // On error the saved state is left as it was, so the user still counts as logged
                // in locally.
                if(!error){
                    isLogin = false;
                    saveSettings();
                }
                if(onLogOut!=null)
                    onLogOut.onLogOut(error);
            }
        };
        http.Post(new String[][]{
                {"key", "logout"},
                {"user_id", ""+user_id},
        }, MainActivity.URL_API+MainActivity.URL_AUT, lis);
    }
    public interface OnLogOut{
        void onLogOut(Boolean error);
    }

    public void setUserId(int id) {
        this.user_id = id;
    }
    /**
     * Both fields are written together, overwriting the previous settings; a JSON or storage
     * failure is ignored.
     */
    public void saveSettings(){
        try{
            JSONObject j = new JSONObject();
            j.put("user_id", user_id);
            j.put("online", isLogin);
            main.saveText("user_settings", j.toString());
        }catch (Exception ignored){}
    }
    public void setOnAuthorization(onAuthorization onAut){
        this.iface = onAut;
    }
    public interface onAuthorization{
        void onAuthorization(Boolean isAuthorized);
    }

    class CHTTP extends HTTP{
        public CHTTP(Context con) {
            super(con);
        }

        @Override
        public void PostAnswer(Object tag, String answer) {
            Log.d(MainActivity.LOG, "Authorization PostAnswer");
            try{
                JSONObject j = new JSONObject(answer);
                // isLogin is cleared before the switch, so any "aut" other than 1 leaves it false;
                // only 0 also shows the wrong-credentials toast.
                isLogin = false;
                switch (j.getInt("aut")){
                    case 0: {
                        Toast.makeText(main, "Неверный логин и пароль!", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 1:{
                        isLogin = true;
                        saveSettings();
                        break;
                    }
                }
            }catch (Exception e){
                isLogin = false;
                Toast.makeText(main, "Ошибка сервера.", Toast.LENGTH_SHORT).show();
                // Returning here means the onAuthorization listener is not told about an
                // unparseable answer or a missing "aut".
                return;
            }
            if(iface!=null)
                iface.onAuthorization(isLogin);
        }
    }
}
