/*
 * Adds the goal value and a helper that places an info cloud at a chart point. The helper fills
 * the cloud's text from cloudDataProvider, points the cloud at the given coordinates, measures it
 * and relays out its layer.
 */
package com.elrora.mmm.widget.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.elrora.mmm.Utils;
import com.elrora.mmm.widget.InfoCloud;

public abstract class GoalDrivenChart extends DataChart {

    protected double goalValue;

    public GoalDrivenChart(Context context) {
        super(context);
    }

    public GoalDrivenChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * cloudDataProvider must be set before this runs, because its texts are fetched
     * unconditionally.
     */
    protected void showCloudAt(InfoCloud cloud, float x, float y,
                               double value, int numDecimals, String date, int layerId) {
        cloud.setVisibility(View.INVISIBLE);
        cloud.setVisibility(View.VISIBLE);
        cloud.setTexts(cloudDataProvider.getDataForCloud(Utils.formatValue(value, numDecimals), date));
        cloud.setPointToX(x);
        cloud.setPointToY(y);
        cloud.measureUnspecified();
        forceLayerToRelayout(layerId);
    }
}
