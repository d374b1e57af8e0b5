/*
 * Binds each view of the usage-markers layout to its field on the fragment, checking both that the
 * view exists and that it has the field's type. It also hooks the left and right arrow views to
 * the fragment's single onClick. bind returns an unbinder that holds the target until unbind,
 * which removes the two click listeners and nulls every bound field. unbind may run only once per
 * bind; a second call throws.
 */
package pl.valsavio.mojlicznik.fragments.usage;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.utils.views.ValsavioChart;
import pl.valsavio.mojlicznik.utils.views.MarkersView;
import pl.valsavio.mojlicznik.utils.views.StoppableScrollView;

public class UsageMarkersFragment$$ViewBinder<T extends UsageMarkersFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup so the two clickable views can be stored on it as
    // they are found.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // A view that cannot be found fails here, and the description string names the field in the
    // error, so a layout without this id fails at bind time rather than on first use.
    view = finder.findRequiredView(source, R.id.usage_title, "field 'usageTitle'");
    target.usageTitle = finder.castView(view, R.id.usage_title, "field 'usageTitle'");
    view = finder.findRequiredView(source, R.id.chart_markers, "field 'valsavioChart'");
    target.valsavioChart = finder.castView(view, R.id.chart_markers, "field 'valsavioChart'");
    view = finder.findRequiredView(source, R.id.markers_view, "field 'markersView'");
    target.markersView = finder.castView(view, R.id.markers_view, "field 'markersView'");
    view = finder.findRequiredView(source, R.id.progress_chart, "field 'progressChart'");
    target.progressChart = finder.castView(view, R.id.progress_chart, "field 'progressChart'");
    view = finder.findRequiredView(source, R.id.no_values, "field 'noValues'");
    target.noValues = finder.castView(view, R.id.no_values, "field 'noValues'");
    view = finder.findRequiredView(source, R.id.left, "field 'left' and method 'onClick'");
    target.left = finder.castView(view, R.id.left, "field 'left'");
    // The unbinder keeps its own reference so it can detach the listener during unbind.
    unbinder.leftView = view;
    // ButterKnife's debouncing listener ignores further clicks until the current one has been
    // dispatched, so a fast double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    // Both arrows forward to the same onClick, which tells them apart by view id.
    view = finder.findRequiredView(source, R.id.right, "field 'right' and method 'onClick'");
    target.right = finder.castView(view, R.id.right, "field 'right'");
    unbinder.rightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.usage_min_date, "field 'usageMinDate'");
    target.usageMinDate = finder.castView(view, R.id.usage_min_date, "field 'usageMinDate'");
    view = finder.findRequiredView(source, R.id.usage_min, "field 'usageMin'");
    target.usageMin = finder.castView(view, R.id.usage_min, "field 'usageMin'");
    view = finder.findRequiredView(source, R.id.usage_start_layout, "field 'usageStartLayout'");
    target.usageStartLayout = finder.castView(view, R.id.usage_start_layout, "field 'usageStartLayout'");
    view = finder.findRequiredView(source, R.id.usage_max_date, "field 'usageMaxDate'");
    target.usageMaxDate = finder.castView(view, R.id.usage_max_date, "field 'usageMaxDate'");
    view = finder.findRequiredView(source, R.id.usage_max, "field 'usageMax'");
    target.usageMax = finder.castView(view, R.id.usage_max, "field 'usageMax'");
    view = finder.findRequiredView(source, R.id.usage_end_layout, "field 'usageEndLayout'");
    target.usageEndLayout = finder.castView(view, R.id.usage_end_layout, "field 'usageEndLayout'");
    view = finder.findRequiredView(source, R.id.usage_in_time, "field 'usageInTime'");
    target.usageInTime = finder.castView(view, R.id.usage_in_time, "field 'usageInTime'");
    view = finder.findRequiredView(source, R.id.usage_date, "field 'usageDate'");
    target.usageDate = finder.castView(view, R.id.usage_date, "field 'usageDate'");
    view = finder.findRequiredView(source, R.id.usage, "field 'usage'");
    target.usage = finder.castView(view, R.id.usage, "field 'usage'");
    view = finder.findRequiredView(source, R.id.usage_area_layout, "field 'usageAreaLayout'");
    target.usageAreaLayout = finder.castView(view, R.id.usage_area_layout, "field 'usageAreaLayout'");
    view = finder.findRequiredView(source, R.id.stoppable_scroll, "field 'stoppableScroll'");
    target.stoppableScroll = finder.castView(view, R.id.stoppable_scroll, "field 'stoppableScroll'");
    return unbinder;
  }

  /**
   * Protected factory, so a subclass binder can supply its own unbinder with extra cleanup.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * A non-null target means the bindings are live; null means they have been cleared.
   */
  protected static class InnerUnbinder<T extends UsageMarkersFragment> implements Unbinder {
    private T target;

    View leftView;

    View rightView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      T target = this.target;
      // A second unbind for the same bind lands here and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Cleared only after the fields are nulled, so the next call is detected and the unbinder no
      // longer holds the fragment.
      this.target = null;
    }

    protected void unbind(T target) {
      target.usageTitle = null;
      target.valsavioChart = null;
      target.markersView = null;
      target.progressChart = null;
      target.noValues = null;

      // The anonymous listeners capture the target, so removing them drops that reference along
      // with the click handling.
      leftView.setOnClickListener(null);
      target.left = null;

      rightView.setOnClickListener(null);
      target.right = null;
      target.usageMinDate = null;
      target.usageMin = null;
      target.usageStartLayout = null;
      target.usageMaxDate = null;
      target.usageMax = null;
      target.usageEndLayout = null;
      target.usageInTime = null;
      target.usageDate = null;
      target.usage = null;
      target.usageAreaLayout = null;
      target.stoppableScroll = null;
    }
  }
}
