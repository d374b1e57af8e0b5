/*
 * Binds the views of a UsageAlertFragment layout onto its fields and sends clicks on three views
 * to its onClick, then returns an unbinder that undoes this. Each view is looked up by id and cast
 * to the type of the field it fills, and the click listeners are debounced. InnerUnbinder holds
 * the target and the clickable views until unbind clears them, so a second unbind call throws.
 */
package pl.valsavio.mojlicznik.fragments.usage;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.rey.material.widget.Switch;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.utils.views.AlertView;
import pl.valsavio.mojlicznik.utils.views.ValsavioChart;

public class UsageAlertFragment$$ViewBinder<T extends UsageAlertFragment> implements ViewBinder<T> {

  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    // The unbinder is created first so that the clickable views can be stored on it as they are
    // found.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.usageTitle = finder.castView(finder.findRequiredView(source, R.id.usage_title, "field 'usageTitle'"), R.id.usage_title, "field 'usageTitle'");
    target.valsavioChart = finder.castView(finder.findRequiredView(source, R.id.chart, "field 'valsavioChart'"), R.id.chart, "field 'valsavioChart'");
    target.alertView = finder.castView(finder.findRequiredView(source, R.id.alert_view, "field 'alertView'"), R.id.alert_view, "field 'alertView'");
    target.noValues = finder.castView(finder.findRequiredView(source, R.id.no_values, "field 'noValues'"), R.id.no_values, "field 'noValues'");
    target.noValuesL = finder.castView(finder.findRequiredView(source, R.id.no_values_l, "field 'noValuesL'"), R.id.no_values_l, "field 'noValuesL'");
    target.zones = finder.castView(finder.findRequiredView(source, R.id.zones, "field 'zones'"), R.id.zones, "field 'zones'");
    target.alertValue = finder.castView(finder.findRequiredView(source, R.id.alert_value, "field 'alertValue'"), R.id.alert_value, "field 'alertValue'");
    target.turnAlert = finder.castView(finder.findRequiredView(source, R.id.turn_alert, "field 'turnAlert'"), R.id.turn_alert, "field 'turnAlert'");
    target.blockView = finder.castView(finder.findRequiredView(source, R.id.block_view, "field 'blockView'"), R.id.block_view, "field 'blockView'");
    // The target has no fields for the three clickable views, so the unbinder keeps them so unbind
    // can remove their listeners later.
    unbinder.leftView = finder.findRequiredView(source, R.id.left, "method 'onClick'");
    unbinder.leftView.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    unbinder.rightView = finder.findRequiredView(source, R.id.right, "method 'onClick'");
    unbinder.rightView.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    unbinder.approveView = finder.findRequiredView(source, R.id.approve, "method 'onClick'");
    unbinder.approveView.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    return unbinder;
  }

  /**
   * Overridable hook: a subclass binder can return its own InnerUnbinder subclass that clears more
   * state.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends UsageAlertFragment> implements Unbinder {
    private T target;

    View leftView;

    View rightView;

    View approveView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * A null target marks bindings as already cleared, so calling unbind twice throws
     * IllegalStateException instead of touching views again.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls every bound field so the fragment keeps no views after they are released, then
     * detaches the three click listeners.
     */
    protected void unbind(T target) {
      target.usageTitle = null;
      target.valsavioChart = null;
      target.alertView = null;
      target.noValues = null;
      target.noValuesL = null;
      target.zones = null;
      target.alertValue = null;
      target.turnAlert = null;
      target.blockView = null;

      leftView.setOnClickListener(null);
      rightView.setOnClickListener(null);
      approveView.setOnClickListener(null);
    }
  }
}
