/*
 * Shows a four-cornered selection shape over the view's background bitmap and lets the user
 * reshape it by dragging its corner handles or move it by dragging inside it. onTouchEvent picks
 * the grabbed handle or decides whether the touch is inside the shape, then changes the four
 * shared Point fields and calls invalidate, so that onDraw repaints the fill, the handles and a
 * zoom-style crop of the background near the finger. Each handle move is checked by getLength and
 * isMakingALine and undone if the shape would get too thin or not convex. Callers read or replace
 * the corners through the point getters and setPoints.
 */
package com.renlevel.android.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.renlevel.android.util.DisplayUtils;

import java.util.ArrayList;

public class PolygonView extends View {

	private Context context;
	/**
	 * These sizes come from the screen density in initialize, with 160 dpi as the base, and set
	 * both the crop box and where it is drawn.
	 */
	private int magnifierWidth;
	private int magnifierHeight;
	private int magnifierDiff;
	private int magnifierDistance;
	private int outline;
	private int headerHeight;

	Paint mPaint = new Paint();
	/**
	 * The last accepted touch position, which move deltas are taken from and a rejected handle
	 * move goes back to.
	 */
	double dx = 0, dy = 0;
	private static final String TAG = "Poly";
	/**
	 * Static, so every instance shares it; it is only reset to false when a finger goes down.
	 */
	static boolean ruleBreaked = false;

	public PolygonView(Context context) {
		super(context);
		this.context = context;
		initialize();
	}

	public PolygonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}

	public PolygonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize();
	}

	/**
	 * Needs the context to be an Activity, because the cast is what gives access to the display
	 * metrics.
	 */
	private void initialize() {
		mPaint.setStrokeWidth(2);
		mPaint.setColor(0xFF097286);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// At 320 dpi this gives 320/160*60 = 120 px, and magnifierDiff gives 30*2 = 60 px, half
		// the crop box.
		magnifierWidth = (int) (metrics.xdpi / 160 * 60);
		magnifierHeight = (int) (metrics.ydpi / 160 * 60);
		magnifierDiff = (int) (30 * (metrics.ydpi / 160));
		outline = DisplayUtils.getDpiSpecificValue(context, 3);
		headerHeight = DisplayUtils.getDpiSpecificValue(context, 20);
	     
	     magnifierDistance = magnifierDiff + DisplayUtils.getDpiSpecificValue(context, 70);
		
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		height = height - DisplayUtils.getDpiSpecificValue(context, 40);
		// The square is three fifths of the screen width, with one fifth left on each side. On a
		// 1080 px wide screen that is a 648 px side starting at x = 216, centred vertically in the
		// reduced height.
		int square_width = width * 3/5;
		int leftX = (width/5);
		int topY = (height-square_width)/2;

		// initial square centred in the available area
		p1 = new Point(leftX, topY);
		p2 = new Point(leftX + square_width , topY);
		p3 = new Point(leftX + square_width, topY + square_width);
		p4 = new Point(leftX, topY  + square_width);
		radius = DisplayUtils.getDpiSpecificValue(context, 16);
	}
	
	/**
	 * Only set in onDraw, so they stay 0 until the first draw, and the touch bound checks depend
	 * on them.
	 */
	int displayWidth;
	int displayHeight;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawColor(Color.TRANSPARENT);
		
		displayWidth = this.getWidth();
		displayHeight = this.getHeight();
		
		// getPath(false) runs through the handle centres. The filled path closes itself, and it is
		// drawn with a translucent version of the base colour.
		Path path = getPath(false);
		mPaint.setColor(0x70097286);
		canvas.drawPath(path, mPaint);  

		mPaint.setColor(Color.WHITE);

		//draw outer circle
		canvas.drawCircle(p1.x, p1.y, radius+outline, mPaint);
		canvas.drawCircle(p2.x, p2.y, radius+outline, mPaint);
		canvas.drawCircle(p3.x, p3.y, radius+outline, mPaint);
		canvas.drawCircle(p4.x, p4.y, radius+outline, mPaint);

		mPaint.setColor(Color.BLUE);
		//draw inner circle
		canvas.drawCircle(p1.x, p1.y, radius, mPaint);
		canvas.drawCircle(p2.x, p2.y, radius, mPaint);
		canvas.drawCircle(p3.x, p3.y, radius, mPaint);
		canvas.drawCircle(p4.x, p4.y, radius, mPaint);

		//draw center circle
		mPaint.setColor(Color.RED);
		canvas.drawCircle(p1.x, p1.y, outline, mPaint);
		canvas.drawCircle(p2.x, p2.y, outline, mPaint);
		canvas.drawCircle(p3.x, p3.y, outline, mPaint);
		canvas.drawCircle(p4.x, p4.y, outline, mPaint);
		
		DisplayUtils.getDpiSpecificValue(context, 80);
		
		//draw magnifier
		if(currentPoint != null) {
			// Before any touch, dx is 0, so the crop is centred on p1 instead.
			if(dx == 0) {
				dx = p1.x;
				dy = p1.y;
			}

			// Needs the background to be a BitmapDrawable. It is scaled to the view size so that
			// crop coordinates match touch coordinates.
			Bitmap original= ((BitmapDrawable) this.getBackground()).getBitmap();
			Bitmap bitmap= Bitmap.createScaledBitmap(original, displayWidth, displayHeight, true);
			
			Log.d("magnifierDiff", "" + magnifierDiff);
			Log.d("dx val", ""+(dx-magnifierDiff));
			Log.d("Width val", ""+magnifierWidth);
			Log.d("Bitmap Width", ""+bitmap.getWidth());
			// Cuts a magnifierWidth square whose top-left is magnifierDiff above and to the left
			// of the touch. At 120 px wide and 60 px diff, the box is centred on the finger.
			bitmap = Bitmap.createBitmap(bitmap, (int)dx-magnifierDiff , (int)dy-magnifierDiff, magnifierWidth,magnifierWidth );


			Bitmap output= Bitmap.createBitmap(magnifierWidth , magnifierWidth , Bitmap.Config.ARGB_4444);
			Canvas newcanvas= new Canvas(output);

			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, magnifierWidth, magnifierWidth);
			RectF rectF = new RectF(rect);


			paint.setAntiAlias(true);
			newcanvas.drawARGB(0, 0, 0, 0);
			// A rounded rect with corner radius magnifierDiff becomes a circle when magnifierDiff
			// is half of magnifierWidth. SRC_IN then keeps only the bitmap pixels that fall inside
			// it.
			newcanvas.drawRoundRect(rectF, magnifierDiff, magnifierDiff, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			newcanvas.drawBitmap(bitmap, 0, 0, paint);
			

			int x = (int)dx- magnifierDiff;
			int y = (int)dy- magnifierDiff;

			mPaint.setColor(Color.BLACK);

			// The crop is drawn magnifierDistance above the finger. When that would go past the
			// top edge, it is drawn to the right if the finger is near the left edge, and to the
			// left otherwise.
			if(y < magnifierDistance) {
				if(x < magnifierDistance) {

					canvas.drawCircle((int)dx+ magnifierDistance, (int)dy, magnifierWidth/2+outline, mPaint);
					canvas.drawBitmap(output, x+magnifierDistance,y, null);
					
					mPaint.setColor(Color.RED);
					
					canvas.drawCircle((int)dx+ magnifierDistance, (int)dy,outline, mPaint);
				}
				else {
					canvas.drawCircle((int)dx- magnifierDistance, (int)dy, magnifierDiff+outline, mPaint);
					canvas.drawBitmap(output, x-magnifierDistance,y, null);
					
					mPaint.setColor(Color.RED);
					
					canvas.drawCircle((int)dx- magnifierDistance, (int)dy,outline, mPaint);
				}
			}
			else {
				canvas.drawCircle((int)dx, (int)dy- magnifierDistance, magnifierDiff+outline, mPaint);
				canvas.drawBitmap(output, x,y- magnifierDistance,null);
				
				mPaint.setColor(Color.RED);
				
				canvas.drawCircle((int)dx, (int)dy- magnifierDistance,outline, mPaint);
			}
			
		}
	}

	protected Point p1;
	protected Point p2;
	protected Point p3;
	protected Point p4;
	protected int radius;
	protected Point currentPoint;

	/**
	 * With tight set, each corner is pushed outward by radius, assuming p1 is top-left and the
	 * rest go clockwise.
	 */
	private Path getPath(boolean tight) {

		Path path = new Path();
		path.moveTo(p1.x-(tight?radius:0), p1.y-(tight?radius:0));
		path.lineTo(p2.x+(tight?radius:0), p2.y-(tight?radius:0));
		path.lineTo(p3.x+(tight?radius:0), p3.y+(tight?radius:0));
		path.lineTo(p4.x-(tight?radius:0), p4.y+(tight?radius:0));
		return path;
	}

	private boolean isTouchInside = false;
	ArrayList<Float> slopes = new ArrayList<Float>();
	@Override 
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);

		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ruleBreaked = false;
			Log.d(TAG, "ruelBreaked = false");
			slopes.clear();
			int x = (int) ev.getX(), y = (int) ev.getY();


			dx = ev.getX();
			dy = ev.getY();

			currentPoint = null;

			// The first handle whose centre is within radius of the touch is grabbed.
			// isTouchInside is set from region hit-testing on each handle checked before a hit, so
			// a shape-drag can only start when no handle is hit.
			for(Point p : new Point[] { p1, p2, p3, p4}) {
				double d = Math.sqrt((p.x - x) *  (p.x - x) + (p.y - y) * (p.y - y));

				if(d <= radius) {
					currentPoint = p;
					break;
				}
				if(currentPoint == null) {
					Region r = new Region();
					r.setPath(getPath(false), new Region(0, 0, getWidth(), getHeight()));
					isTouchInside = r.contains(x, y);
				}
			}
			break;
		// Clearing currentPoint hides the crop on the next draw.
		case MotionEvent.ACTION_UP:

			dx = ev.getX();
			dy = ev.getY();

			currentPoint = null;
			isTouchInside = false;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			boolean isDragOperationBreaked = false;

			// Ignores moves whose touch lies within half the crop size plus outline of any edge,
			// with headerHeight added at the top and bottom, so the crop box stays inside the
			// bitmap.
			if(ev.getX() > (displayWidth-(magnifierWidth/2+outline)) || ev.getY() > (displayHeight-(magnifierWidth/2+outline+headerHeight)) 
					|| (ev.getX() < magnifierWidth/2+outline) || (ev.getY() < magnifierWidth/2+outline+headerHeight))
			{
				isDragOperationBreaked = true;
			}

			if(!isDragOperationBreaked)
			{
				if(currentPoint != null) { // one of the handles is selected

					double diffX = ev.getX() - dx;
					double diffY = ev.getY() - dy;

					// The grabbed Point is changed in place, so the matching p1 to p4 field moves
					// with it.
					currentPoint.x = (int) ev.getX();
					currentPoint.y = (int) ev.getY();
					
					// undo the move if the shape gets too thin or crossed
					if (getLength(p1, p2, p3) < 60 || getLength(p2, p3, p4) < 60 ||
							getLength(p3, p4, p1) < 60 || getLength(p4, p1, p2) < 60 ||
							isMakingALine(p1, p2, p3, p4)) {

						// Goes back to the last accepted touch position, not to where the handle
						// sat before the drag began.
						currentPoint.x = (int) dx;
						currentPoint.y = (int) dy;

						
					} else {
						dx = ev.getX();
						dy = ev.getY();

						Log.d(TAG, "dx = " + dx + "  dy +" + dy);
						invalidate();
					}
				}
				// Moves all four corners by the finger's delta only if none would pass 50 px from
				// any edge and none would enter the vertical header margins. dx and dy are updated
				// either way, so a blocked move is dropped, not saved up.
				if(isTouchInside && currentPoint == null) {
					double diffX = ev.getX() - dx;
					double diffY = ev.getY() - dy;

					// out of bounds
					if(isGoingOutSide(diffX, diffY))
					{

					}
					else
					{
						Boolean canMove = true;

						for(Point p : new Point[] {p1, p2, p3, p4}) {
							if(p.y + diffY > (displayHeight-(magnifierWidth/2+outline+headerHeight+headerHeight/4))  || p.y + diffY < (magnifierWidth/2+outline+headerHeight))
							{
								canMove = false;
							}


						}

						if(canMove) {
							for(Point p : new Point[] {p1, p2, p3, p4}) {

								p.x += diffX;
								p.y += diffY;
							}
						}
					}
					dx = ev.getX();
					dy = ev.getY();
					invalidate();
				}
			}
			break;
		}

		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = measureWidth(widthMeasureSpec);
		int measuredHeight = measureHeight(heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);


	}

	/**
	 * Any mode other than EXACTLY, AT_MOST included, falls back to a fixed 200 px width, or 72 px
	 * height in measureHeight.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			result = 200;
		}

		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			result = 72;
		}
		return result;
	}

	/**
	 * Gives x,y pairs in p1 to p4 order. Left corners are pushed 4 px left, right corners 4 px
	 * right, and the bottom two 1 px down.
	 */
	public float[] getFloatArrayofPoints() {
		float[] pointsArray = {p1.x-4, p1.y, p2.x+4, p2.y, p3.x+4, p3.y+1, p4.x-4, p4.y+1};
		return pointsArray;
	}	

	/**
	 * The array is new, but it holds the view's own Point objects, so changing them changes the
	 * shape.
	 */
	public Point[] getArrayofPoints() {
		Point[] pointsArray = {p1, p2, p3, p4};
		return pointsArray;
	}

	/**
	 * Needs at least four elements, in the same order around the shape as p1 to p4. It keeps the
	 * references and does not redraw.
	 */
	public void setPoints(Point[] p) {
		p1 = p[0];
		p2 = p[1];
		p3 = p[2];
		p4 = p[3];
	}

	/**
	 * True if shifting any corner by the delta puts it within 50 px of any view edge.
	 */
	public boolean isGoingOutSide(double diffX, double diffY)
	{
		boolean judgeTouchOutSide = false;

		for(Point p : new Point[] {p1, p2, p3, p4}) {
			if(p.x + diffX < 50 )
			{

				judgeTouchOutSide = true;
			}
			if( p.y + diffY < 50 )
			{

				judgeTouchOutSide = true;
			}
			if( p.x + diffX > displayWidth-50 )
			{

				judgeTouchOutSide = true;
			}
			if(p.y + diffY > displayHeight-50)
			{

				judgeTouchOutSide = true;
			}
		}

		return judgeTouchOutSide;
	}

	/**
	 * atan2 gets (dx, dy) in that order, so each angle is measured from the y axis. Only the
	 * difference matters, and it is returned in degrees.
	 */
	public double angleBetweenLines(Point f1, Point f2, Point s1, Point s2)
	{
	    double angle1 = Math.atan2(f2.x - f1.x, f2.y - f1.y);
	    double angle2 = Math.atan2(s2.x - s1.x, s2.y - s1.y);
	                            
	    return Math.toDegrees(angle1 - angle2);
	}

	/**
	 * Each corner angle is made positive and folded below 180. Any angle within 20 degrees of 0 or
	 * 180 counts as nearly straight.
	 */
	public boolean checkForMakingLine()
	{
	    double angle1 = angleBetweenLines(p1, p2, p2, p3);
	    angle1 = angle1 < 0 ? -angle1 : angle1;
	    angle1 = angle1 % 180;
	            
	    double angle2 = angleBetweenLines(p2, p3, p3, p4);
	    angle2 = angle2 < 0 ? -angle2 : angle2;
	    angle2 = angle2 % 180;
	            
	    double angle3 = angleBetweenLines(p3, p4, p4, p1);
	    angle3 = angle3 < 0 ? -angle3 : angle3;
	    angle3 = angle3 % 180;
	            
	    double angle4 = angleBetweenLines(p4, p1, p1, p2);
	    angle4 = angle4 < 0 ? -angle4 : angle4;
	    angle4 = angle4 % 180;
	    
	    Log.d("angles", "  angle1: " + (int)angle1 + "  angle2: " + (int)angle2
	    		+ "  angle3: " + (int)angle3 + "  angle4: " + (int)angle4);
	            
	    return (angle1 > 160) || (angle1 < 20) || (angle2 > 160) || (angle2 < 20) ||
	    		(angle3 > 160) || (angle3 < 20) || (angle4 > 160) || (angle4 < 20);
	}
	
	// distance of B from the line through A and C
	public double getLength(Point A, Point B, Point C) {
        
		// This is twice the triangle area by the shoelace formula, and dividing by |AC| gives the
		// distance. For A(0,0), B(50,40), C(100,0): area 4000, base 100, length 40, which passes
		// the 60 px check as too thin.
		double area = Math.abs(A.x * (B.y - C.y) + B.x * (C.y - A.y)+ 
                C.x * (A.y - B.y)); 

		double sidelength = Math.sqrt((C.x - A.x) *  (C.x - A.x) + (C.y - A.y) * (C.y - A.y));

        double length = (area) / (sidelength);
		        
		Log.d(TAG, "area = " + Math.round(area));
		Log.d(TAG, "base = " + Math.round(sidelength));
		Log.d(TAG, "length = " + Math.round(length));
		
		return length;
		 } 
	
	public boolean isMakingALine (Point p1, Point p2, Point p3, Point p4)
	{ 
		// p and q are cross products that tell which side of diagonal p1–p3 p2 and p4 lie on, and
		// r and s do the same for p1 and p3 against diagonal p2–p4.
		double p = ((p2.x - p1.x) * (p3.y - p1.y)) -
                ((p2.y - p1.y) * (p3.x - p1.x));
		
		double q = ((p4.x - p1.x) * (p3.y - p1.y)) -
                ((p4.y - p1.y) * (p3.x - p1.x));
		
		double r = ((p1.x - p2.x) * (p4.y - p2.y)) -
                ((p1.y - p2.y) * (p4.x - p2.x));
		
		double s = ((p3.x - p2.x) * (p4.y - p2.y)) -
                ((p3.y - p2.y) * (p4.x - p2.x));
		
		Log.d(TAG, "p = " + p + "  q= " + q + "  r= " + r + "  s = " + s);
		
		// In a convex quadrilateral, each diagonal has the other two corners on opposite sides.
		// Matching signs mean a side has flipped, so the shape is concave or crossed. A zero on
		// the line does not match either sign.
		return ((p < 0) && (q < 0)) || ((p > 0) && (q > 0)) ||
				((r < 0) && (s < 0)) || ((r > 0) && (s > 0));
	}
	

}
