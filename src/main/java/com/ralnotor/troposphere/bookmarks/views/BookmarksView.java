/*
 * Builds the bookmarks screen inside an indicator container: the constructor inflates the layout,
 * finds the nav bar, done button and HTML view, and sets the localized labels. It also wires the
 * done button to restore content and close the modal. setResources is called later with a style
 * map and the controller, and skins the done button and nav bar from downloaded images, falling
 * back to a tint color.
 */
package com.ralnotor.troposphere.bookmarks.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnotor.troposphere.bookmarks.BookmarksController;
import com.ralnotor.troposphere.bookmarks.R;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndicatorContainer;

import org.jsonmap.JSONObject;

public class BookmarksView extends IndicatorContainer {
	private final View navbar;
	private final HtmlView htmlView;
	private final Button done;
	
	/**
	 * The context must be a BookmarksController, since it is cast to one below to read the base
	 * path for label keys and to reach the layout manager.
	 */
	public BookmarksView(final Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.bookmarks, this);
		showIndicator();

		navbar = findViewById(R.id.navbar);
		done = navbar.findViewById(R.id.done);

		htmlView = findViewById(R.id.bookmarks);
		htmlView.setHasIndicator();
		htmlView.setLayerType(View.LAYER_TYPE_NONE);
		final BookmarksController controller = (BookmarksController) context;

		// Label texts come from Config under keys prefixed with the controller's base path.
		done.setText(Config.getString(controller.getBasePath() + "lang.label.done"));

		TextView title = navbar.findViewById(R.id.title);
		title.setText(Config.getString(controller.getBasePath() + "lang.label.bookmarks_list_view_title"));         
		
		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Content is restored before the modal is removed, so the screen beneath is back
				// in place when the modal goes away.
				controller.manager.getLayoutManager().restoreContent();
				controller.manager.getLayoutManager().removeModal();
			}
		});
	}

	public void setResources(JSONObject style, BookmarksController controller) {
		// A missing async state, or one with a null value, means no nav bar image, so the glossy
		// fallback below is used.
		Controller.AsyncState asyncBackground = controller.getAsyncState("subviews.nav_bar.background_image");
		Drawable backgroundDrawable = (Drawable) (asyncBackground == null ? null : asyncBackground.value);
		int color = Utils.string2color((String)Utils.getFromMap("subviews.nav_bar.tint_color", style)); 
		StateListDrawable drawable = null;
        Controller.AsyncState asyncNormal = controller.getAsyncState("subviews.nav_bar.done_button_image_normal");
        Controller.AsyncState asyncPressed = controller.getAsyncState("subviews.nav_bar.done_button_image_pressed");
        // A state list is built only when both the normal and pressed images have arrived; with
        // either missing, the button keeps its own background, tinted.
        if (asyncNormal != null && asyncPressed != null) {
            Drawable normal = (Drawable) asyncNormal.value;
            Drawable pressed = (Drawable) asyncPressed.value;
            if(normal != null && pressed != null){
                drawable = new StateListDrawable();
                // The pressed state is added before the wildcard because a state list picks the
                // first match, and the wildcard matches every state.
                drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
                drawable.addState(StateSet.WILD_CARD, normal);
            }
        }
        
        if (drawable != null) {
            Utils.setBackground(done, drawable);
        }else{
            // Multiplies the existing background by a color only 0.01 brighter than the tint.
            done.getBackground().setColorFilter( Utils.getBrighterColor(color, 0.01f), PorterDuff.Mode.MULTIPLY);
        }

        if(backgroundDrawable != null){
			Utils.setBackground(navbar, backgroundDrawable);
		}else{
			// The glossy background is sized to the nav bar's current height.
			Utils.setBackground(navbar, Utils.getGlossyBackground(color, navbar.getHeight()));
		}        
	}

	public HtmlView getHtmlView() {
		return htmlView;
	}
}
