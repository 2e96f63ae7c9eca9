/*
 * Adds and removes a loading panel and a message panel at the top of a parent layout. The
 * constructor builds both panels. The loading panel is a spinner above a fixed title; the message
 * panel holds one TextView with id text. setVisibleProgress and showText insert them at index 0 of
 * the parent, and the flags isProgress and isShowText record what is attached so repeated calls
 * don't add a panel twice. Every setVisibleProgress call first takes down a shown message, so a
 * message and the spinner are not stacked together.
 */
package shopping.greencode.com.guide;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressLayout{
    /**
     * parent receives both panels; progressView and textView are the panels built below, or a
     * replacement progress view given to setViewProgress.
     */
    View parent, progressView, textView;
    /**
     * True while progressView counts as attached; isShow reports it.
     */
    Boolean isProgress = false;
    Boolean isShowText = false;
    Class parentClass;

    public ProgressLayout(Context context, View parent){
        // Kept with the parent: setParent updates it, so the add and remove checks below follow
        // the current parent's class.
        parentClass = parent.getClass();
        this.parent = parent;
        LinearLayout progressLayout = new LinearLayout(context);
        progressLayout.setOrientation( LinearLayout.VERTICAL );
        progressLayout.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        progressLayout.setGravity( Gravity.CENTER );
        TextView progressTitle = new TextView(context);
        progressTitle.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
        progressTitle.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
        progressTitle.setText( "Загрузка..." );
        progressTitle.setTextSize(16);
        progressLayout.addView( progressTitle );
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
        // Index 0 places the spinner above the title added just before.
        progressLayout.addView( progressBar, 0 );
        progressView = progressLayout;

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation( LinearLayout.VERTICAL );
        textLayout.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        textLayout.setGravity( Gravity.CENTER );
        TextView textTitle = new TextView(context);
        // The id lets showText find this TextView, since only its layout is kept in textView.
        textTitle.setId( R.id.text );
        textTitle.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
        textTitle.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
        textTitle.setTextSize(16);
        textLayout.addView( textTitle );
        textView = textLayout;
    }

    public void setParent( View view ){
        parent = view;
        parentClass = view.getClass();
    }

    /**
     * The new view is used from the next show; a later hide removes whichever view is held at that
     * moment.
     */
    public void setViewProgress( View view ){
        progressView = view;
    }

    public Boolean isShow(){ return isProgress; }

    public void setVisibleProgress( Boolean visible){
        // A shown message is removed even when visibility does not change, e.g.
        // setVisibleProgress(false) while nothing spins still clears the text.
        if ( isShowText ) {
            ((LinearLayout) parent).removeView( textView );
            isShowText = false;
        }
        // Only a change acts: setVisibleProgress(true) twice adds the panel once.
        if ( isProgress != visible ) {
            isProgress = visible;
            if ( visible ) {
                // For a parent of any other class the flag still changes, but no view is added or
                // removed.
                if (parentClass == LinearLayout.class) ((LinearLayout) parent).addView(progressView, 0);
            } else {
                if (parentClass == LinearLayout.class) ((LinearLayout) parent).removeView(progressView);
            }
        }
    }

    public void showText( String text ){
        // While a message is shown, further calls keep the old text; setVisibleProgress clears it
        // so a new one can be shown.
        if ( !isShowText ) {
            TextView tv = (TextView) textView.findViewById( R.id.text );
            tv.setText( text );
            ( (LinearLayout) parent ).addView( textView, 0 );
            isShowText = true;
        }
    }
}
