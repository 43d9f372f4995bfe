/*
 * Binds the layout's nativeAd view into the template field of a Help instance, and clears that
 * field when unbound.
 */
package net.ralvivan.directchat.FrontPage;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.ads.nativetemplates.TemplateView;

import net.ralvivan.directchat.R;

public class Help_ViewBinding implements Unbinder {
  private Help target;

  @UiThread
  public Help_ViewBinding(Help target) {
    // Searches the whole window's decor view, so the ad view must already be inset in the window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Help_ViewBinding(Help target, View source) {
    this.target = target;

    // Throws if no view with this id exists or it is not a TemplateView.
    target.template = Utils.findRequiredViewAsType(source, R.id.nativeAd, "field 'template'", TemplateView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Help target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target makes a second unbind call throw above.
    this.target = null;

    target.template = null;
  }
}
