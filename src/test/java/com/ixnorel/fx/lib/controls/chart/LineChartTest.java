/*
 * Checks how the chart picks its visible X and Y ranges in each pan and zoom mode, and how traces
 * are added, cleared and removed. Ranges are read after a forced layout on the FX thread, so they
 * reflect the latest points and mouse input. The mouse tests use the plot area's pixel size and
 * step fields so that the expected ranges come out as whole data units.
 */
package com.ixnorel.fx.lib.controls.chart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnorel.fx.lib.controls.Fx;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

class LineChartTest {

	/** {minX, maxX, minY, maxY} after a layout pass. */
	private static double[] ranges(LineChart chart) throws Exception {
		// The ranges are recomputed during layout, so calling layout first keeps the test from
		// reading values left over from an earlier pass.
		return Fx.call(() -> {
			chart.layout();
			return new double[] { chart.mTracesMinX, chart.mTracesMaxX, chart.mTracesMinY, chart.mTracesMaxY };
		});
	}

	@Test
	void zoomModesSetTheRanges() throws Exception {
		LineChart chart = Fx.call(LineChart::new);
		Fx.show(chart);
		LineChart.Trace trace = new LineChart.Trace("U");
		LineChart.Trace hidden = new LineChart.Trace("I");
		chart.addTrace(trace);
		chart.addTrace(hidden);
		trace.setVisible(true);
		for (int x = 0; x <= 10; x++) {
			trace.addPoint(new LineChart.Point(x, x == 0 ? 3.2 : 37.5 + x));
		}
		hidden.addPoint(new LineChart.Point(100, 1000));
		// Only the visible trace counts: the hidden point at (100, 1000) leaves the range alone. Y
		// data from 3.2 to 47.5 is widened to 2..49.
		assertArrayEquals(new double[] { 0, 10, 2, 49 }, ranges(chart));
		// Only loose bounds are checked, since the exact number of axis labels depends on the
		// window size.
		assertTrue(chart.mLabelPosAxisX.length > 2 && chart.mLabelPosAxisX.length < 100, "" + chart.mLabelPosAxisX.length);

		// The third child of the chart is the node that receives the drag events.
		Node area = chart.getChildrenUnmodifiable().get(2);
		chart.setPanZoomMode(LineChart.PanZoomMode.MANUAL_ZOOM);
		Fx.mouse(area, MouseEvent.MOUSE_PRESSED, 0, 0);
		// Dragging a box from the top-left corner to the centre zooms to the left half in X, 0..5,
		// and the top half in Y, shown as 24..50.
		Fx.mouse(area, MouseEvent.MOUSE_DRAGGED, chart.mChartWidth / 2, chart.mChartHeight / 2);
		Fx.mouse(area, MouseEvent.MOUSE_RELEASED, chart.mChartWidth / 2, chart.mChartHeight / 2);
		assertArrayEquals(new double[] { 0, 5, 24, 50 }, ranges(chart), 1e-5);
		chart.setPanZoomMode(LineChart.PanZoomMode.AUTO_ZOOM);
		// Switching back to auto zoom and calling update refits every visible point, giving the
		// first ranges again.
		chart.update();
		assertArrayEquals(new double[] { 0, 10, 2, 49 }, ranges(chart));
		chart.setPanZoomMode(LineChart.PanZoomMode.MANUAL_ZOOM);
		// The same box dragged from the centre back to the corner gives the same ranges, so drag
		// direction does not matter.
		Fx.mouse(area, MouseEvent.MOUSE_PRESSED, chart.mChartWidth / 2, chart.mChartHeight / 2);
		Fx.mouse(area, MouseEvent.MOUSE_DRAGGED, 0, 0);
		Fx.mouse(area, MouseEvent.MOUSE_RELEASED, 0, 0);
		assertArrayEquals(new double[] { 0, 5, 24, 50 }, ranges(chart), 1e-5);

		chart.setPanZoomMode(LineChart.PanZoomMode.PAN);
		Fx.mouse(area, MouseEvent.MOUSE_PRESSED, 100, 100);
		// Dragging left by one X step and down by two Y steps shifts 0..5 to 1..6 and 24..50 to
		// 26..52, so here one step is one data unit. No release is sent, so panning applies while
		// dragging.
		Fx.mouse(area, MouseEvent.MOUSE_DRAGGED, 100 - chart.mTracesStepX, 100 + 2 * chart.mTracesStepY);
		assertArrayEquals(new double[] { 1, 6, 26, 52 }, ranges(chart), 1e-5);

		chart.setPanZoomMode(LineChart.PanZoomMode.FIXED_ZOOM);
		// In fixed zoom, a new far point leaves the panned ranges as they were.
		trace.addPoint(new LineChart.Point(1000, 1000));
		assertArrayEquals(new double[] { 1, 6, 26, 52 }, ranges(chart), 1e-5);
	}

	@Test
	void autoZoomFitsAnAllNegativeTrace() throws Exception {
		LineChart chart = Fx.call(LineChart::new);
		Fx.show(chart);
		LineChart.Trace trace = new LineChart.Trace("U");
		chart.addTrace(trace);
		trace.setVisible(true);
		trace.addPoint(new LineChart.Point(0, -30));
		trace.addPoint(new LineChart.Point(5, -10));
		trace.addPoint(new LineChart.Point(10, -20));
		assertEquals(-10, trace.getMaxY());
		// All-negative data from -30 to -10 is widened to -31..-9, both ends outward.
		assertArrayEquals(new double[] { 0, 10, -31, -9 }, ranges(chart));
	}

	@Test
	void tracesAreRemovedAndCleared() throws Exception {
		// No stage is shown, because trace bookkeeping needs no layout.
		LineChart chart = Fx.call(LineChart::new);
		LineChart.Trace a = new LineChart.Trace("a");
		LineChart.Trace b = new LineChart.Trace("b");
		chart.addTrace(a);
		// Adding the same trace twice leaves one entry, since removing it once leaves only b.
		chart.addTrace(a);
		chart.addTrace(b);
		a.addPoint(new LineChart.Point(1, 1));
		b.addPoint(new LineChart.Point(2, 2));
		// Clearing empties every trace's points but keeps the traces in the chart.
		chart.clearTracePoints();
		assertTrue(a.getPoints().isEmpty() && b.getPoints().isEmpty());
		chart.removeTrace(a);
		assertEquals(List.of(b), chart.getTraces());
		assertFalse(chart.containsTrace(a));
		chart.removeAllTrace();
		assertTrue(chart.getTraces().isEmpty());
	}
}
