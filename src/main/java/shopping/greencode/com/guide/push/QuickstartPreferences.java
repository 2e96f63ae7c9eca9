/*
 * Shared keys: the token-sent preference flag and Push's broadcast action.
 */
package shopping.greencode.com.guide.push;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
