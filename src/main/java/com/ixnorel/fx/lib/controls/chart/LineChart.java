package com.ixnorel.fx.lib.controls.chart;

import com.sun.javafx.tk.FontMetrics;
import com.sun.javafx.tk.Toolkit;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * LineChart control class.
 */
public class LineChart extends Pane {

	/**
	 * Various pan/Zoom modes.
	 * @see #setPanZoomMode
	 */
	public enum PanZoomMode {
		/**
		 * Automatic zoom - Automatically adjust the size of the X and Y axis to have the traces occupy all the chart area 
		 * taking into account only traces that are visible.
		 * @see Trace#setVisible(boolean)
		 */
		AUTO_ZOOM,
		/**
		 * Manual - Click and drag to select the area to zoom.
		 */
		MANUAL_ZOOM,
		/**
		 * Pan - the origin is moved (the Zoom Level remains the same).
		 */
		PAN, 
		/**
		 * Fixed Zoom - the current ranges of the X and Y axis are kept.
		 */
		FIXED_ZOOM
	}
	
	/**
	 * Point class.
	 * @see LineChart
	 *
	 */
	public static class Point {
		private double mX;
		private double mY;
		
		/**
		 * Create a default Point instance.
		 * @param x the initial x position of the point (absolute value).
		 * @param y the initial y position of the point (absolute value).
		 */
		public Point(double x, double y) {
			mX = x;
			mY = y;
		}
		
		/**
		 * Get the x position of the point (absolute value).
		 * @return the x position of the point as double value.
		 */
		public double getX() {
			return mX;
		}
		
		/**
		 * Get the y position of the point (absolute value).
		 * @return the y position of the point as double value.
		 */
		public double getY() {
			return mY;
		}
	}
	
	/**
	 * Internally used to store the zoom rectangle shown in the chart when the zoom is selected.
	 *
	 */
	public static class Rectangle {
		double mX;
		double mY;
		double mWidth;
		double mHeight;
		boolean mIsVisible = false;
		
		/**
		 * Create a rectangle instance.
		 * @param x the x position of the rectangle origin in pixel.
		 * @param y the y position of the rectangle origin in pixel.
		 * @param width the rectangle widht in pixel.
		 * @param height the rectangle height in pixel.
		 */
		public Rectangle(double x, double y, double width, double height) {
			mX = x;
			mY = y;
			mWidth = width;
			mHeight = height;
		}
		
		/**
		 * Get the x position of the rectangle origin in pixel.
		 * @return the x position of the rectangle origin in pixel.
		 */
		public double getX() {
			return mX;
		}
		
		/**
		 * Set the x position of the rectangle origin in pixel.
		 * @param x the x position of the rectangle origin in pixel.
		 */
		public void setX(double x) {
			mX=x;
		}

		/**
		 * Get the y position of the rectangle origin in pixel.
		 * @return the y position of the rectangle origin in pixel.
		 */
		public double getY() {
			return mY;
		}

		/**
		 * Set the y position of the rectangle origin in pixel.
		 * @param y the y position of the rectangle origin in pixel.
		 */
		public void setY(double y) {
			mY=y;
		}

		/**
		 * Get the rectangle width in pixel.
		 * @return the rectangle width in pixel.
		 */
		public double getWidth() {
			return mWidth;
		}

		/**
		 * Set the rectangle width in pixel.
		 * @param width the rectangle width in pixel.
		 */
		public void setWidth(double width) {
			mWidth=width;
		}

		/**
		 * Get the rectangle height in pixel.
		 * @return the rectangle height in pixel.
		 */
		public double getHeight() {
			return mHeight;
		}

		/**
		 * Set the rectangle height in pixel.
		 * @param height the rectangle height in pixel.
		 */
		public void setHeight(double height) {
			mHeight=height;
		}
		
		/**
		 * Is the rectangle visible?
		 * @return true is the rectangle is currently visible, false in any other case.
		 */
		public boolean isVisible() {
			return mIsVisible;
		}
		
		/**
		 * Set the rectangle visibility.
		 * @param isVisible true to display the rectangle, false to hide it.
		 */
		public void setVisible(boolean isVisible) {
			mIsVisible = isVisible;
		}
	}
	
	/**
	 * Trace class.
	 * It could represent a trace drawn by the chart.
	 * @see LineChart
	 * @see LineChart.Point
	 *
	 */
	public static class Trace {
		private static int sColorIndex = 0;
		private static final String[] COLORS = { new String("f3622d") ,
												 new String("fba71b") ,
												 new String("57b757") ,
												 new String("41a9c9") ,
												 new String("4258c9") ,
												 new String("9a42c8") ,
												 new String("c84164") ,
												 new String("888888") 
		};
		private Color mColor;
		private int mMaxPoints = 1_000;
		/**
		 * New traces start hidden and are neither drawn nor counted in auto zoom until
		 * setVisible(true) is called.
		 */
		private boolean mIsVisible=false;
		private double mMinX=Double.MAX_VALUE;
		private double mMaxX=-Double.MAX_VALUE;
		private double mMinY=Double.MAX_VALUE;
		private double mMaxY=-Double.MAX_VALUE;
		private boolean mIsShowPoints=false;
		private List<Point> mPoints = new CopyOnWriteArrayList<>() ;
		private List<LineChart> mLineCharts = new CopyOnWriteArrayList<>();
		private String mName;
		
		/**
		 * Create a Trace instance.
		 * @param name name to identify the trace.
		 */
		public Trace(String name) {
			mName = name;
			// The static counter is shared by all traces, so default colours cycle through the
			// eight entries in creation order. Each entry is parsed as three two-digit hex
			// channels.
			String strColor = COLORS[sColorIndex++ % COLORS.length];
			mColor = new Color(Integer.parseInt(strColor.substring(0,2),16)/256., 
					           Integer.parseInt(strColor.substring(2,4),16)/256.,
					           Integer.parseInt(strColor.substring(4,6),16)/256.,
					           1.0
			);
			init();
		}
		
		/**
		 * Create a Trace instance using the provided color.
		 * @param name name to identify the trace.
		 * @param color definition of the color.
		 */
		public Trace(String name, Color color) {
			mName = name; 
			mColor=color;
			init();
		}
		
		private void init() {
			
		}
		
		/**
		 * Set the color of the trace.
		 * @param color definition of the color for the trace.
		 */
		public void setColor(Color color) {
			mColor = color;
			updateChart();
		}
		
		/**
		 * Get the color of the trace.
		 * @return the color of the trace.
		 */
		public Color getColor() {
			return mColor;
		}
		
		/**
		 * Get the list of Point linked to this trace.
		 * @return the list of Point. 
		 */
		public List<Point> getPoints() { 
			// The live list is returned. Changes made through it skip the point limit, the min/max
			// refresh and the chart update.
			return mPoints;
		}
		
		/**
		 * Add a point to the trace.
		 * @param point point to add (to the trace list of point)
		 */
		public void addPoint(Point point) {
			mPoints.add(point);
			// Old points are dropped before recomputing min/max, so removed points no longer widen
			// the bounds.
			limitNumberOfPoints();
			computeMinMax();
			updateChart();
		}
		
		/**
		 * Clear all points.
		 */
		public void clearPoints() {
			mPoints.clear();
			mMinX=Double.MAX_VALUE;
			mMaxX=-Double.MAX_VALUE;
			mMinY=Double.MAX_VALUE;
			mMaxY=-Double.MAX_VALUE;
			updateChart();
		}
		
		/**
		 * Set the maximum number of points kept; the oldest points are dropped first.
		 * @param maxPoints maximum number of points.
		 */
		public void setMaxPoints(int maxPoints) {
			mMaxPoints=maxPoints;
			limitNumberOfPoints();
			updateChart();
		}
		
		/**
		 * Set the visibility of the trace.
		 * @param visible true to show the trace and false to hide it.
		 */
		public void setVisible(boolean visible) {
			mIsVisible = visible;
			updateChart();
		}
		
		/**
		 * Get the visibility of the trace.
		 * @return true to show the trace and false to hide it.
		 */
		public boolean isVisible() { 
			return mIsVisible;
		}
		
		/**
		 * Get the name of the trace.
		 * @return the name of the trace.
		 */
		public String getName() {
			return mName;
		}
		
		/**
		 * Get minimum value on the x axis (absolute units).
		 * @return the current minimum value on the x axis.
		 */
		public double getMinX() {
			return mMinX;
		}
		
		/**
		 * Get maximum value on the x axis (absolute units).
		 * @return the current maximum value on the x axis.
		 */
		public double getMaxX() {
			return mMaxX;
		}
	
		/**
		 * Get minimum value on the y axis (absolute units).
		 * @return the current minimum value on the y axis.
		 */
		public double getMinY() {
			return mMinY;
		}
		
		/**
		 * Get maximum value on the y axis (absolute units).
		 * @return the current maximum value on the y axis.
		 */
		public double getMaxY() {
			return mMaxY;
		}
	
		/**
		 * If true all points of the trace are shown in the chart.
		 * @return true to show the points.
		 */
		public boolean isShowPoints() {
			return mIsShowPoints;
		}
		
		/**
		 * Set show point mode.
		 * @param isShowPoints set to true to show all points of the current trace.
		 */
		public void setShowPoints(boolean isShowPoints) {
			mIsShowPoints=isShowPoints;
			updateChart();
		}
		
		@Override
		public String toString() {
			return mName;
		}
		
		/**
		 * Points are removed from the front, so the oldest are dropped first. With a limit of
		 * 1000, adding point 1001 removes point 0.
		 */
		private void limitNumberOfPoints() {
			while(mPoints.size() > mMaxPoints) {
				mPoints.remove(0);
			}
		}
		
		protected void computeMinMax() {
			double minX=Double.MAX_VALUE;
			double maxX=-Double.MAX_VALUE;
			double minY=Double.MAX_VALUE;
			double maxY=-Double.MAX_VALUE;
			for(Point point : mPoints) {
				double x=point.getX();
				double y=point.getY();
				if(minX>x) minX=x;
				if(maxX<x) maxX=x;
				if(minY>y) minY=y;
				if(maxY<y) maxY=y;
			}
	        mMinX=minX;
	        mMaxX=maxX;
	        mMinY=minY;
	        mMaxY=maxY;
		}
		
		protected void addChart(LineChart chart) {
			if (!mLineCharts.contains(chart)) {
				mLineCharts.add(chart);
			}
		}
		
		protected void removeChart(LineChart chart) {
			mLineCharts.remove(chart);
		}
		
		private void updateChart() {
			for(LineChart chart : mLineCharts) {
				chart.update();
			}
		}
	}
		
	protected List<Trace> mTraces = new CopyOnWriteArrayList<>();
	
	protected double mChartLeftX=0;
	protected double mChartRightX=0;
	protected double mChartTopY=0;
	protected double mChartBotY=0;
	protected double mChartWidth=0;
	protected double mChartHeight=0;
	protected double mChartPanPreviousX=0;
	protected double mChartPanPreviousY=0;
	protected double mTracesMinX=0;
	protected double mTracesMaxX=0;
	protected double mTracesRangeX=0;
	protected double mTracesStepX=0;
	protected double mTracesMinY=0;
	protected double mTracesMaxY=0;
	protected double mTracesRangeY=0;
	protected double mTracesStepY=0;
	protected double mTracePanInitialRangeX=0;
	protected double mTracePanInitialRangeY=0;
	protected double[] mLabelPosAxisX=new double[0];
	protected double[] mLabelPosAxisY=new double[0];
	
	private Canvas mCanvasLeftLegend = new Canvas();
	private Canvas mCanvasBotLegend = new Canvas();
	private Canvas mCanvasTracesArea = new Canvas();
	private DropShadow mLineEffect = null;
	private Color mColorRectZoomFill = new Color(0.9, 0.9, 0.9, 0.2);
	private Rectangle mRectZoom=new Rectangle(0,0,0,0);

	/**
	 * Create a LineChart instance.
	 */
	public LineChart() {
		super();
		
		this.getChildren().add(mCanvasLeftLegend);
		this.getChildren().add(mCanvasBotLegend);
		this.getChildren().add(mCanvasTracesArea);
		
		mCanvasTracesArea.setOnMousePressed(new EventHandler<MouseEvent>() {
             @Override
             public void handle(MouseEvent event) {
   					switch(mPanZoomMode) {
   					case MANUAL_ZOOM:
   						mRectZoom.setX(event.getX());
   						mRectZoom.setY(event.getY());
   						mRectZoom.setWidth(0);
   						mRectZoom.setHeight(0);
   						mRectZoom.setVisible(true);
   						update();
   						break;
   					case PAN:
   						mChartPanPreviousX=event.getX();
   						mChartPanPreviousY=event.getY();
   						// The current ranges are captured here so the following drag events keep
   						// the same zoom width and height.
   						mTracePanInitialRangeX=mTracesRangeX;
   						mTracePanInitialRangeY=mTracesRangeY;
   						break;
   					default:
   						break;
   					}
             }
		});

		mCanvasTracesArea.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
   					double x = 0;
   					double y = 0;
   					switch(mPanZoomMode) {
   					case MANUAL_ZOOM:
	   					x = event.getX()                          ; if (x > mChartWidth ) x = mChartWidth ;
	   					y = event.getY()                          ; if (y > mChartHeight) y = mChartHeight;

	   					double width  = x - mRectZoom.getX();
	   					double height = y - mRectZoom.getY();
	   					
	   					mRectZoom.setWidth(width);
	   					mRectZoom.setHeight(height);
	   					
	   					update();
   						break;
   					case PAN:
   						double diffX=event.getX()-mChartPanPreviousX;
   						double diffY=event.getY()-mChartPanPreviousY;
   						mChartPanPreviousX=event.getX();
   						mChartPanPreviousY=event.getY();
   						// Pixel deltas are divided by the step to get data units. X moves opposite
   						// to the drag so the content follows the cursor. Y has the opposite sign
   						// because canvas y grows downward while data y grows upward.
   						mTracesMinX=mTracesMinX-(diffX / mTracesStepX);
   						// Max is rebuilt from the range captured on press, so panning moves the
   						// window without changing the zoom level. setTracesMinMax(false) then
   						// refreshes the steps without rounding.
   						mTracesMaxX=mTracesMinX+mTracePanInitialRangeX;
   						mTracesMinY=mTracesMinY+(diffY / mTracesStepY);
   						mTracesMaxY=mTracesMinY+mTracePanInitialRangeY;
   						setTracesMinMax(false);
   						update();
   						break;
   					default:
   						break;
   						
   					}
	 			}
	 		});

		mCanvasTracesArea.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
            	switch(mPanZoomMode) {
            	case MANUAL_ZOOM:
            		mRectZoom.setVisible(false);

            		double minX = getValueX(mRectZoom.getX())                            ;
            		double maxX = getValueX(mRectZoom.getX() + mRectZoom.getWidth())     ;
            		// The rectangle's y values are measured from the top of the canvas, while
            		// getValueY expects a distance from the bottom. The rectangle's lower edge
            		// therefore gives minY and its upper edge gives maxY.
            		double minY = getValueY(mChartHeight - (mRectZoom.getY() + mRectZoom.getHeight())) ;
            		double maxY = getValueY(mChartHeight - (mRectZoom.getY()))                         ;
            		
            		// A drag up or to the left gives a negative size, so the bounds are ordered.
            		mTracesMinX=Math.min(minX, maxX);
            		mTracesMaxX=Math.max(minX, maxX);
            		mTracesMinY=Math.min(minY, maxY);
            		mTracesMaxY=Math.max(minY, maxY);

            		// Rounding here snaps the selected Y range to whole units in the same way as
            		// auto zoom.
            		setTracesMinMax(true);
            		
            		update();
            		break;
            	default:
            		break;
            	}

            }
       });

	}
	
	/**
	 * Get list of current traces.
	 * @return list of the current traces.
	 */
	public List<Trace> getTraces() {
		return mTraces;
	}

	/**
	 * Tells if the chart contains the requested trace.
	 * @param trace trace to search in the chart.
	 * @return true if the trace is contained in the current chart.
	 */
	public boolean containsTrace(Trace trace) {
		return mTraces.contains(trace);
	}

	/**
	 * Add a new trace to the chart.
	 * @param trace trace to add.
	 */
	public void addTrace(Trace trace) {
		if (!mTraces.contains(trace)) {
			mTraces.add(trace);
			// The link is two-way, so later changes to the trace call update on this chart.
			// Duplicates are ignored on both sides.
			trace.addChart(this);
		}
	}

	/**
	 * Remove a trace from the chart.
	 * @param trace trace to remove.
	 */
	public void removeTrace(Trace trace) {
		mTraces.remove(trace);
		trace.removeChart(this);
	}

	/**
	 * Remove all traces from the chart.
	 */
	public void removeAllTrace() {
		// Every trace is unregistered before the list is cleared so that none keeps refreshing
		// this chart.
		for(Trace trace : mTraces) {
			trace.removeChart(this);
		}
		mTraces.clear();
	}
	
	/**
	 * Clear all points of all current traces.
	 */
	public void clearTracePoints() {
		for(Trace trace : mTraces) {
			// The lists are cleared directly, so each trace keeps its previous min/max until its
			// next computeMinMax.
			trace.getPoints().clear();
		}
		update();
	}
	
	/**
	 * Update the chart will all changes done to the traces and the chart.
	 */
	public void update() {
		// Trace setters call update from whatever thread changes the trace. Drawing is moved onto
		// the FX application thread, and when already on it the call runs directly.
		if (Platform.isFxApplicationThread()) {
			internalUpdate();
		} else {
			Platform.runLater(new Runnable() {
				
				@Override
				public void run() {
					internalUpdate();
				}
			});
		}
	}
	
	private void internalUpdate() {
		// A layout already pending is not requested again, so several updates in a row lead to a
		// single redraw in layoutChildren.
		if (isNeedsLayout() == false) {
			requestLayout();
		} 
	}
	
	PanZoomMode mPanZoomMode = PanZoomMode.AUTO_ZOOM;

	/**
	 * Get current zoom mode.
	 * @return current zoom mode.
	 * @see #setPanZoomMode(PanZoomMode)
	 */
	public PanZoomMode getPanZoomMode() {
		return mPanZoomMode;
	}

	/**
	 * Set pan zoom mode.
	 * @param zoomMode new zoom mode to set.
	 * @see #getPanZoomMode()
	 */
	public void setPanZoomMode(PanZoomMode zoomMode) {
		mPanZoomMode = zoomMode;
	}

	/**
	 * Default decimal format used to format the text lablel of the axis.
	 * @see #getLabelAxisX(double)
	 * @see #getLabelAxisY(double)
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.#");
	
	/**
	 * Default font used to show all text labels of the chart.
	 */
	public static final Font AXIS_LABEL_FONT = new Font("Consolas", 10);

	/**
	 * Default metrics used to compute position of the text labels in the chart.
	 */
	public static final FontMetrics AXIS_LABEL_FONT_METRICS = 
			Toolkit.getToolkit().getFontLoader().getFontMetrics(AXIS_LABEL_FONT);

	/**
	 * Width of the text in AXIS_LABEL_FONT.
	 */
	private static double computeStringWidth(String text) {
		Text node = new Text(text);
		node.setFont(AXIS_LABEL_FONT);
		return node.getLayoutBounds().getWidth();
	}
	
	@Override
	protected void layoutChildren() {
		try {
			super.layoutChildren();
			
			computeAreas();
			
			computeTracesMinMax();
					
			computeLabelPosition(); 
				
			drawBackground();
					
			drawAxis();
			
			drawAxisLabels();
			
			drawTraces();
					
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	
	protected void computeAreas() {
		// The traces area leaves 40 px on the left for the Y labels, 20 px at the bottom for the X
		// labels and 1 px at the top.
		mChartLeftX = 40;
		mChartRightX = getWidth();
		mChartTopY = 1;  
		mChartBotY = getHeight()- 20;
		
		mChartWidth = mChartRightX-mChartLeftX;
		mChartHeight=mChartBotY-mChartTopY;

		mCanvasLeftLegend.setLayoutX(0);
		mCanvasLeftLegend.setLayoutY(0);
		mCanvasLeftLegend.setWidth(mChartLeftX);
		mCanvasLeftLegend.setHeight(getHeight());
		mCanvasBotLegend.setLayoutX(0);
		mCanvasBotLegend.setLayoutY(mChartBotY);
		mCanvasBotLegend.setWidth(getWidth());
		mCanvasBotLegend.setHeight(getHeight() - mChartBotY);
		mCanvasTracesArea.setLayoutX(mChartLeftX);
		mCanvasTracesArea.setLayoutY(mChartTopY);
		mCanvasTracesArea.setWidth(mChartWidth);
		mCanvasTracesArea.setHeight(mChartHeight);
	}
	
	protected void computeTracesMinMax() {
		
	    // Only AUTO_ZOOM recomputes bounds on each layout. In the other modes the bounds set by
	    // dragging or releasing are kept.
	    switch(mPanZoomMode) {
	    case AUTO_ZOOM:
	    	
	    	mTracesMinX=Double.MAX_VALUE;
	    	mTracesMaxX=-Double.MAX_VALUE;
	    	mTracesMinY=Double.MAX_VALUE;
	    	mTracesMaxY=-Double.MAX_VALUE;
	
	    	for(Trace trace : mTraces) {
	    		// Hidden traces do not contribute to the automatic range.
	    		if (!trace.isVisible()) continue;	

	    		if (mTracesMinX > trace.getMinX() ) mTracesMinX = trace.getMinX();
	    		if (mTracesMaxX < trace.getMaxX() ) mTracesMaxX = trace.getMaxX();
	    		if (mTracesMinY > trace.getMinY() ) mTracesMinY = trace.getMinY();
	    		if (mTracesMaxY < trace.getMaxY() ) mTracesMaxY = trace.getMaxY();
	    	}
	    	
			setTracesMinMax(true);

			break;
	    default:
	    	break;
	    }
	
	}
	
	protected void setTracesMinMax(boolean roundMinMax) {
		mTracesRangeX = mTracesMaxX - mTracesMinX;
		mTracesRangeY = mTracesMaxY - mTracesMinY;
		
		if (roundMinMax) {
			// The Y bounds are padded by 0.1 plus 2% of the span, then snapped outward to whole
			// numbers. For data 3.2..47.5 (span 44.3), max becomes ceil(48.486)=49 and min becomes
			// floor(2.214)=2. A flat trace at 5 becomes 4..6, so the Y range is never zero. X is
			// not padded.
			mTracesMaxY = Math.ceil(mTracesMaxY + 0.1 + (mTracesRangeY * 0.02));
			mTracesMinY = Math.floor(mTracesMinY - 0.1 - (mTracesRangeY * 0.02));
		}
		
		// The Y range is recomputed after rounding. The X range keeps the value from before,
		// because X bounds are never rounded.
		mTracesRangeY = mTracesMaxY - mTracesMinY;
	
		// Steps are pixels per data unit. With a height of 300 px and a Y range of 47, one unit is
		// about 6.38 px.
		mTracesStepX = mCanvasTracesArea.getWidth()  / mTracesRangeX;
		mTracesStepY = mCanvasTracesArea.getHeight() / mTracesRangeY;
	}
	
	protected void computeLabelPosition() {

		// avoid too much text per axis
		
		int labelCount = (int) (mChartHeight / (5 * AXIS_LABEL_FONT_METRICS.getAscent()));
		// At least two labels are kept, so the first and last label always exist and the division
		// by count - 1 is never by zero.
		if (labelCount < 2) labelCount = 2;
		
		double labelStep = mTracesRangeY / (labelCount - 1);
		
		double labelOffset = 0;
		
		mLabelPosAxisY = new double[labelCount];
		
		// The first and last entries are set to the exact bounds. The drawing loops skip them
		// because the end labels are drawn separately at the edges.
		mLabelPosAxisY[0] = mTracesMinY;
		for (int i = 1; i < labelCount - 1; i++) {
			mLabelPosAxisY[i] = mTracesMinY + (i * labelStep) + labelOffset;
		}
		mLabelPosAxisY[labelCount - 1] = mTracesMaxY;
		
		// X axis.
		
		String text = getLabelAxisX(mTracesMinX);
		double textWidth = computeStringWidth(text);
		
		// Labels are spaced about two label widths apart. With a 20 px label and a 560 px chart
		// this gives 14 labels and a step of range / 13.
		int labelCountX = (int) (mChartWidth / (2 * textWidth));
		if (labelCountX < 2) labelCountX = 2;
				
		double labelStepX = mTracesRangeX / (labelCountX - 1);
		
		double labelOffsetX = 0;
		
		mLabelPosAxisX = new double[labelCountX];
		
		mLabelPosAxisX[0] = mTracesMinX;
		for (int i = 1; i < labelCountX - 1; i++) {
			mLabelPosAxisX[i] = mTracesMinX + (i * labelStepX) + labelOffsetX;
		}
		mLabelPosAxisX[labelCountX - 1] = mTracesMaxX;
	}

	// Visual part
	
	/**
	 * Draw the chart background.
	 */
	protected void drawBackground() {

		GraphicsContext gc = mCanvasTracesArea.getGraphicsContext2D();

		gc.save();

		// Clear canvas.
		gc.clearRect(0, 0, mCanvasTracesArea.getWidth(), mCanvasTracesArea.getHeight());
		
		gc.restore();

	}

	/**
	 * Draw the axis of the chart.
	 */
	protected void drawAxis() {
	
		GraphicsContext gc = mCanvasTracesArea.getGraphicsContext2D();
	
		gc.save();
		
		gc.setStroke(new Color(1, 1, 1, 0.2));
		gc.setLineWidth(1);
		gc.setLineDashes(1, 8);
	
		for(int i = 1; i < mLabelPosAxisY.length - 1; i++) {
			// The position is truncated to whole pixels and offset by 0.5, which puts the 1 px
			// line on pixel centres so it is not spread over two pixel rows.
			long y = (long) getPositionY(mLabelPosAxisY[i]);
			gc.strokeLine(0, y - 0.5, mChartWidth, y - 0.5);
		}
		
		for(int i = 1; i < mLabelPosAxisX.length - 1; i++) {
			long x = (long) getPositionX(mLabelPosAxisX[i]);
			gc.strokeLine(x + 0.5, 0, x + 0.5, mChartHeight);
		}
		
		gc.restore();
	}
	
	/**
	 * Get formated label of the x axis.
	 * @param value x axis value.
	 * @return returned formatted label of the x axis of the trace.
	 */
	protected String getLabelAxisX(double value) {
		return DECIMAL_FORMAT.format(value);
	}

	/**
	 * Get formated label of the y axis.
	 * @param value y axis value.
	 * @return returned formatted label of the y axis of the trace.
	 */
	protected String getLabelAxisY(double value) {
		return DECIMAL_FORMAT.format(value);
	}
	
	/**
	 * Draw the labels of the axis of the chart.
	 */
	protected void drawAxisLabels() {

		// Left Legend
		
		GraphicsContext gc = mCanvasLeftLegend.getGraphicsContext2D();

		gc.save();
		gc.setFont(AXIS_LABEL_FONT);
		gc.setFill(getTextFillPaint());
		gc.clearRect(0, 0, mCanvasLeftLegend.getWidth(), mCanvasLeftLegend.getHeight());
		
		// Draw first axis label
		
		String text = getLabelAxisY(mTracesMaxY);
		// End labels are right-aligned 2 px from the traces area, with the max at the top edge and
		// the min at the bottom edge.
		double textWidth = computeStringWidth(text);
		gc.fillText(text, 
					mCanvasLeftLegend.getWidth() - textWidth - 2, 
					AXIS_LABEL_FONT_METRICS.getAscent() + mChartTopY);

		// Draw middle axis label.
		
		for(int i = 1; i < mLabelPosAxisY.length - 1; i++) {
			text = getLabelAxisY(mLabelPosAxisY[i]);
			textWidth = computeStringWidth(text);
			// The left legend canvas starts at y 0 and the traces area starts at mChartTopY.
			// Measuring from mChartBotY therefore lines each label up with its grid line.
			double posY = Math.round(mChartBotY - getPositionY(mLabelPosAxisY[i]));
			gc.fillText(text, 
						mCanvasLeftLegend.getWidth() - textWidth - 2, 
						posY);
		}
		
		// Draw last axis label.
		
		text = getLabelAxisY(mTracesMinY);
		textWidth = computeStringWidth(text);
		gc.fillText(text, mCanvasLeftLegend.getWidth() - textWidth - 2, mChartBotY); 
		gc.restore();
		
	    // Bottom legend.
	    
	    GraphicsContext gcBot = mCanvasBotLegend.getGraphicsContext2D();

	    gcBot.setFont(AXIS_LABEL_FONT);
	    gcBot.setFill(Color.WHITE);
		gcBot.save();
		gcBot.clearRect(0, 0, mCanvasBotLegend.getWidth(), mCanvasBotLegend.getHeight());
		
		String botText = getLabelAxisX(mTracesMinX);
		double botTextWidth = computeStringWidth(botText);
		gcBot.fillText(botText, mChartLeftX, AXIS_LABEL_FONT_METRICS.getAscent()+1);
		
		// Draw middle axis label.
		
		for(int i = 1; i < mLabelPosAxisX.length - 1; i++) {
			botText = getLabelAxisX(mLabelPosAxisX[i]);
			botTextWidth = computeStringWidth(botText);
			// Middle X labels are centred on their grid line. The last X label is right-aligned to
			// the chart's right edge.
			double posX = Math.round(mChartLeftX + getPositionX(mLabelPosAxisX[i]) - (botTextWidth / 2) );
			gcBot.fillText(botText, posX, AXIS_LABEL_FONT_METRICS.getAscent()+1);
		}
		
		// Draw last X axis label.
		
		botText = getLabelAxisX(mTracesMaxX);
		botTextWidth = computeStringWidth(botText);
		gcBot.fillText(botText, (mChartRightX  - botTextWidth), AXIS_LABEL_FONT_METRICS.getAscent()+1);
		
		gcBot.restore();
	}
	
	private Paint getTextFillPaint() {
		return Color.WHITE;
	}

	protected void drawTraces() {
		
		GraphicsContext gc = mCanvasTracesArea.getGraphicsContext2D();
		gc.save();
	
		for(Trace trace : mTraces) {
			if (!trace.isVisible()) continue;
				
			// Draw trace if visible.
				
			// A copy, so points that another thread adds or trims meanwhile do not change the size.
			Point[] points = trace.getPoints().toArray(new Point[0]);
			int nPoints = points.length;
			double[] pointsX = new double[nPoints];
			double[] pointsY = new double[nPoints];
				
			for(int i = 0; i < nPoints; i++) {
			
				Point point = points[i];
					
				pointsX[i] = getPositionX(point.getX());
				// Canvas y grows downward, so the data position is flipped against the canvas
				// height.
				pointsY[i] = mCanvasTracesArea.getHeight() - getPositionY(point.getY());
			}
			
			//
			// Limit to visible points.
			//
			
			int firstVisiblePoint = -1;
			int lastVisiblePoint = 0;
			for(int i = 0; i < nPoints; i++) {
				double x = points[i].getX();
				double y = points[i].getY();
				
				if ( (x >= mTracesMinX) &&
					 (x <= mTracesMaxX) && 
					 (y >= mTracesMinY) &&
					 (y <= mTracesMaxY) ) {
					
					if (firstVisiblePoint<0) firstVisiblePoint=i;
					lastVisiblePoint=i;
				}
			}
			
			// Consider last or first invisible point also to have always complete line.
			
			firstVisiblePoint--; 
			if (firstVisiblePoint<0)         firstVisiblePoint=0;
			
			// lastVisiblePoint is the index of the last point inside the range, so adding 1 makes
			// it an exclusive end and adding 1 more keeps the first point after the range. For
			// example, points 3..7 visible out of 10 gives the slice 2..8 (7 points). If no point
			// lies inside the range, first stays -1 and last stays 0, so at most the first two
			// points are kept.
			lastVisiblePoint+=2;
			if (lastVisiblePoint>nPoints)    lastVisiblePoint=nPoints;
			
			// Create a new array with only visible points (adjusted with one earlier/latter point).
			
			int nPointsVisible = lastVisiblePoint - firstVisiblePoint;
			double[] pointsXVisible = new double[nPointsVisible];
			double[] pointsYVisible = new double[nPointsVisible];
			System.arraycopy(pointsX, firstVisiblePoint, pointsXVisible, 0, nPointsVisible);
			System.arraycopy(pointsY, firstVisiblePoint, pointsYVisible, 0, nPointsVisible);
			
			// Link to new array.
			
			nPoints=nPointsVisible;
			pointsX=pointsXVisible;
			pointsY=pointsYVisible;
						
			gc.setStroke(trace.getColor());
			gc.setFill(trace.getColor());
			
			// Add shadow effect.
			
			gc.setEffect(mLineEffect);
			
			gc.strokePolyline(pointsX, pointsY, nPoints);
			if (trace.isShowPoints()) {
				// The effect is cleared so point markers are drawn without the line effect.
				gc.setEffect(null);
				for(int i = 0; i < nPoints; i++) {
					gc.fillOval(pointsX[i]-2, pointsY[i]-2, 4, 4);
				}
			}
		}
		
		// The zoom rectangle is drawn after the traces so it stays on top while dragging.
		if (mRectZoom.isVisible()) {
			gc.setStroke(Color.BLACK);
			gc.setFill(mColorRectZoomFill);
			gc.setEffect(null);
			gc.fillRect(mRectZoom.getX(), mRectZoom.getY(), mRectZoom.getWidth(), mRectZoom.getHeight());
			gc.strokeRect(mRectZoom.getX(), mRectZoom.getY(), mRectZoom.getWidth(), mRectZoom.getHeight());
		}
	
		// Draw border
		
		gc.setStroke(Color.BLACK);
		gc.setEffect(null);
		gc.strokeRect(0, 0, mCanvasTracesArea.getWidth(), mCanvasTracesArea.getHeight());
	
		gc.restore();
	}
	
	private double getPositionX(double x) {
		if (mCanvasTracesArea.getWidth() <= 0) return 0; // not intialized.
		x = (x - mTracesMinX) * mTracesStepX;
		// Pixel positions are clamped to [-width, 2*width], so points far outside the range still
		// give finite coordinates pointing the right way. With a width of 400, a point mapping to
		// 5000 px is drawn at 800.
		if (x < -mCanvasTracesArea.getWidth() ) x = -mCanvasTracesArea.getWidth() ;
		if (x >  2 * mCanvasTracesArea.getWidth() ) x = 2 * mCanvasTracesArea.getWidth() ;
		if (Double.isNaN(x)) { System.out.println("x is Nan"); return 0; } // not value
		
		return x;
	}
	
	private double getPositionY(double y) {
		if (mCanvasTracesArea.getHeight() <= 0) return 0; // not intialized.
		y = (y - mTracesMinY) * mTracesStepY;
		if (y < -mCanvasTracesArea.getHeight()) y = -mCanvasTracesArea.getHeight();
		if (y >  2 * mCanvasTracesArea.getHeight()) y = 2 * mCanvasTracesArea.getHeight();
		if (Double.isNaN(y)) { System.out.println("y is Nan"); return 0; } // not value
		
		return y;
	}
	
	private double getValueX(double x) {
		try {
			// This is the inverse of getPositionX without clamping: pixel offset from the left
			// edge divided by the step, plus min. With a step of 4 px and min 10, 100 px gives 35.
			x = (x / mTracesStepX) + mTracesMinX;
		} catch (Exception e) {
			e.printStackTrace();
			x = 0;
		}
		return x;
	}
	
	private double getValueY(double y) {
		try {
			y = (y / mTracesStepY) + mTracesMinY;
		} catch (Exception e) {
			e.printStackTrace();
			y = 0;
		}
		return y;
	}

}
