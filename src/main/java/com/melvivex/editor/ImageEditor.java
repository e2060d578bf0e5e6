/*
 * A custom View that lets the user place, move, scale and rotate bitmap layers with multi-touch,
 * then save and restore their layout through SFun under the key "MyCatcher". Layers live in the
 * images list in drawing order, so the last entry is painted on top. currentLayer is an index into
 * that list and marks the selected layer, which gets a dashed border in EDIT mode. The touch
 * controller calls back through the MultiTouchObjectCanvas methods, which choose the nearest layer
 * and write the new position, scale and rotation into it. finalizeEditor switches to FINAL, which
 * stops touch edits, and saves the layers once until reset is called.
 */
package com.melvivex.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.melvivex.dreamcatcher.R;
import com.melvivex.dreamcatcher.SFun;

import java.util.ArrayList;
import java.util.Collections;

public class ImageEditor extends View implements MultiTouchController.MultiTouchObjectCanvas<ImageEditor.EImage> {

	private static String TAG = "ImageEditor";

	private MultiTouchController<EImage> multiTouchController = new MultiTouchController<EImage>(this);
	private float minScale = 0.1f;

	/**
	 * Index into images, not a layer id. Values outside 0..size-1, such as -1 after the last layer
	 * is removed, mean nothing is selected, and every reader checks the bounds.
	 */
	private int currentLayer = 0;
	/**
	 * The next layer id to hand out. It only grows, so ids stay unique even after layers are
	 * removed or reordered.
	 */
	private int maxLayer = 0;

	/**
	 * Set by the first finalizeEditor so later calls skip the save, and cleared by reset.
	 */
	private boolean finaled = false;

	private Mode mode = Mode.EDIT;
	/**
	 * The mode in force when finalizeEditor was last called; definalize goes back to it.
	 */
	private Mode oldMode = Mode.EDIT;

	private SFun sFun;
	private ArrayList<EImage> images = new ArrayList<EImage>();
	/**
	 * Holds at most one entry, the last removed layer, because removeCurrent clears it before
	 * adding.
	 */
	private ArrayList<EImageDeleted> images_deleted = new ArrayList<EImageDeleted>();

	public static enum Mode {FINAL, EDIT}
	
	//THIS is for initialization
	private boolean isInited = false;

	private Paint paint = new Paint();
	private Paint paintBorder = new Paint();
	
	Matrix matrix = new Matrix();	
	
	public ImageEditor(Context context) {
		super(context);
		init(context, null, 0);
	}

	public ImageEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ImageEditor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * The styled attributes are read and recycled at once, so nothing is taken from the layout.
	 * Saved layers are then rebuilt from their resource ids through addImageOnstart, which keeps
	 * their ids and raises maxLayer past them.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Update TypedArray attributes if an ImageEditor is declared in the
		// layout
		// Load attributes
		if(Build.VERSION.SDK_INT>=11){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		getContext().obtainStyledAttributes(attrs, R.styleable.ImageEditor, defStyle, 0).recycle();

		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
		
		paintBorder.setAntiAlias(true);
		paintBorder.setColor(Color.WHITE);
		paintBorder.setStrokeWidth(1f);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setPathEffect(new DashPathEffect(new float[] {2,2}, 0));

		sFun = new SFun(context);

		//get gson array if exist
		if(sFun.getArrayImage("MyCatcher") != null){
			ArrayList<EImageArray> gsonarray =  sFun.getArrayImage("MyCatcher");
			// Active entries are appended in saved order, while inactive ones are inserted at
			// index 0 and so end up below every active layer.
			for(int i = 0; i<gsonarray.size(); i++){
				addImageOnstart(
				BitmapFactory.decodeResource(context.getResources(), gsonarray.get(i).image), 
				gsonarray.get(i).position, 
				gsonarray.get(i).scale, 
				gsonarray.get(i).size, 
				gsonarray.get(i).rotation, 
				gsonarray.get(i).active, 
				gsonarray.get(i).id, 
				gsonarray.get(i).image);
			}
		}
	}

	//TODO: resize graph
	private void initGraph() {
	}

	// --------------------------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
				
		if (isInEditMode()) {
			// Only draw a rectangle if the ImageEditor is shown inside a layout editor
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}

		if(!isInited)
		{
			initGraph();
			isInited = true;
		}

		//image
	       for(int i=0; i<images.size() ; i++) {  	
	            matrix.reset();	            
	            matrix.postTranslate(-images.get(i).size.x*images.get(i).scale.x/2, -images.get(i).size.y*images.get(i).scale.y/2);	            

	            // The matrix is built from scale, then rotation about the scaled center, then a
	            // shift that puts that center on position. Example: 200x100 at scale 1 at
	            // (300,300) turns about (100,50), then moves by (200,250), so its center lands on
	            // (300,300).
	            matrix.setScale(images.get(i).scale.x,images.get(i).scale.y);	//SCALE	         	            
	            matrix.postRotate(images.get(i).rotation, images.get(i).size.x*images.get(i).scale.x/2, images.get(i).size.y*images.get(i).scale.y/2);//rotate
	            matrix.postTranslate(images.get(i).position.x - images.get(i).size.x*images.get(i).scale.x/2, images.get(i).position.y - images.get(i).size.y*images.get(i).scale.y/2);	            
	                        
	            if(images.get(i).image != null) canvas.drawBitmap(images.get(i).image, matrix, paint); //draw this image

	       }
		
//	   Drawing the selected image border   
		if (mode == Mode.EDIT && currentLayer >= 0 && currentLayer < images.size())
		{
			// top -
			double r = Math.sqrt(images.get(currentLayer).size.x*images.get(currentLayer).scale.x*images.get(currentLayer).size.x*images.get(currentLayer).scale.x
								+images.get(currentLayer).size.y*images.get(currentLayer).scale.y*images.get(currentLayer).size.y*images.get(currentLayer).scale.y)/2;
			// a is atan2(height, width) of the scaled size, in degrees: the angle of the diagonal
			// from the center to a corner.
			double a = Math.atan2(images.get(currentLayer).size.y*images.get(currentLayer).scale.y, images.get(currentLayer).size.x*images.get(currentLayer).scale.x)*180/Math.PI;
			// r is half the scaled diagonal, a is the diagonal's angle, and rotation is in degrees.
			// Corners sit on a circle of radius r at rotation+180+a, -a, +a and +180-a (same as
			// -180-a). Example: 200x100 at scale 1 with rotation 0 gives r of about 111.8 and a of
			// about 26.6, so the corners are 100 px from the center across and 50 px up or down.
			canvas.drawLine((float)(images.get(currentLayer).position.x + r * Math.cos((images.get(currentLayer).rotation + 180 + a)/180*Math.PI)),
						   (float)(images.get(currentLayer).position.y + r * Math.sin((images.get(currentLayer).rotation + 180 + a)/180*Math.PI)),
						   (float)(images.get(currentLayer).position.x + r * Math.cos((images.get(currentLayer).rotation - a)/180*Math.PI)),
						   (float)(images.get(currentLayer).position.y + r * Math.sin((images.get(currentLayer).rotation - a)/180*Math.PI)),paintBorder );
			// right |
			canvas.drawLine((float)(images.get(currentLayer).position.x + r * Math.cos((images.get(currentLayer).rotation - a)/180*Math.PI)),
						   (float)(images.get(currentLayer).position.y + r * Math.sin((images.get(currentLayer).rotation - a)/180*Math.PI)),
						   (float)(images.get(currentLayer).position.x + r * Math.cos((images.get(currentLayer).rotation + a)/180*Math.PI)),
						   (float)(images.get(currentLayer).position.y + r * Math.sin((images.get(currentLayer).rotation + a)/180*Math.PI)),paintBorder );
			// bottom -
			canvas.drawLine((float)(images.get(currentLayer).position.x + r * Math.cos((images.get(currentLayer).rotation + a)/180*Math.PI)),
						   (float)(images.get(currentLayer).position.y + r * Math.sin((images.get(currentLayer).rotation + a)/180*Math.PI)),
						   (float)(images.get(currentLayer).position.x + r * Math.cos((images.get(currentLayer).rotation - 180 - a)/180*Math.PI)),
						   (float)(images.get(currentLayer).position.y + r * Math.sin((images.get(currentLayer).rotation - 180 - a)/180*Math.PI)),paintBorder );
			// left |
			canvas.drawLine((float)(images.get(currentLayer).position.x + r * Math.cos((images.get(currentLayer).rotation + 180 + a)/180*Math.PI)),
						   (float)(images.get(currentLayer).position.y + r * Math.sin((images.get(currentLayer).rotation + 180 + a)/180*Math.PI)),
						   (float)(images.get(currentLayer).position.x + r * Math.cos((images.get(currentLayer).rotation + 180 - a)/180*Math.PI)),
						   (float)(images.get(currentLayer).position.y + r * Math.sin((images.get(currentLayer).rotation + 180 - a)/180*Math.PI)),paintBorder );
		}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// In FINAL mode the event is still consumed by returning true, but nothing moves.
		boolean retval = true;
		switch (mode) {
		case EDIT:
			retval = multiTouchController.onTouchEvent(ev);
			break;
		}
		return retval;
	}

	// ------------------------------------------------------------------
	// MultiTouchObjectCanvas stuff
	// ------------------------------------------------------------------

	// /** Select an object from the scene, for dragging; this method is called
	// on pointer down events. */

	@Override
	public EImage getDraggableObjectAtPoint(MultiTouchController.PointInfo pt) {
		// Always returns the currently selected layer, or null if there is none

		return currentLayer >= 0 && currentLayer < images.size() ?
					images.get(currentLayer) : null;
	}

	// Select the image whose center is closest to the touch point
	@Override
	public void selectObject(EImage img, MultiTouchController.PointInfo touchPoint) {
		// The starting distance of 999 means a layer more than 999 px from the touch is never
		// picked.
		double minDist = 999;
		int sel = -1;
		for(int i=0; i<images.size();i++)
		{
			float dx = images.get(i).position.x-touchPoint.getX();
			float dy = images.get(i).position.y-touchPoint.getY();
			double dist = Math.sqrt(dx*dx+dy*dy);
			
			if (dist < minDist) {
				minDist = dist;
				sel = i;
			}					
		}
		
		// A selection also needs the nearest center to lie within half the view width. Example: in
		// a 1080 px wide view, a center 600 px away is ignored and the selection stays as it was.
		if (sel >= 0 && minDist < getWidth()/2) {
			currentLayer = sel;
			invalidate();
		}			
	}

	// /** Get the current position and scale of the selected image. Called
	// whenever a drag starts or is reset. Return the position and scale in the
	// info object.
	// */
	@Override
	public void getPositionAndScale(EImage img, MultiTouchController.PositionAndScale objPosAndScaleOut) {
		// Scale is passed as one uniform value taken from scale.x. Rotation goes to the controller
		// in radians, and setPositionAndScale turns the result back into degrees.
		objPosAndScaleOut.set(img.position.x, img.position.y, true,
				img.scale.x, false, 0, 0, true,
				(float) (img.rotation/180*Math.PI));
	}

	// /** Set the position and scale of the dragged/stretched image. Only
	// active images are changed; always returns true. */
	@Override
	public boolean setPositionAndScale(EImage img,
			MultiTouchController.PositionAndScale newImgPosAndScale, MultiTouchController.PointInfo touchPoint) {
		// Inactive layers, such as backgrounds added with activeImage false, can be selected, but
		// touch never moves or resizes them.
		if (img.active) {
			img.scale.x = newImgPosAndScale.getScale();			 
			img.scale.y = newImgPosAndScale.getScale();
			img.position.x = newImgPosAndScale.getXOff();
			img.position.y = newImgPosAndScale.getYOff();
			img.rotation = (float) (newImgPosAndScale.getAngle() * 180 / Math.PI);
			
			Log.d(TAG, "scale: " + img.scale);
			Log.d(TAG, "position: " + img.position);
			Log.d(TAG, "rotation: " + img.rotation);
			
			invalidate();
		}
		return true;
	}

	/**
	 * Adds the bitmap as an active top layer with resource id 0.
	 */
	public int addImageBitmap(Bitmap res)
	{
		return addImageBitmap(res, true, 0);
	}
	
	/**
	 * Places the bitmap at the view center and returns its new layer id. Active images are scaled
	 * to fit a square a third of the view width, with minScale as the floor. Example: view width
	 * 900 and a 600x300 bitmap give min(300/600, 300/300) = 0.5, so it shows at 300x150.
	 */
	public int addImageBitmap(Bitmap res, boolean activeImage, int resId) {
		
		// Only EDIT mode
		mode = Mode.EDIT;
		// Add an image
		
		EImage newImage = new EImage();
		newImage.image = res;
		newImage.resId = resId;
		newImage.size = new PointF(newImage.image.getWidth(), newImage.image.getHeight());
		newImage.position = new PointF(getWidth()/2, getHeight()/2);
		newImage.id = getLayerId();

		float sX = getWidth()/3 /newImage.size.x;
		float sY = getWidth()/3 /newImage.size.y;
		newImage.scale = new PointF(Math.min(sX, sY), Math.min(sX, sY));

		if (newImage.scale.x < minScale || newImage.scale.y < minScale) {
			newImage.scale.x = minScale;
			newImage.scale.y = minScale;
		}

		if(activeImage){
			images.add(newImage);
			currentLayer = images.size()-1;
			if(currentLayer < 0)
				currentLayer=0;
		} else {
			// An inactive image goes to index 0, so it is drawn beneath all others, but the
			// selection still moves to the top layer.
			images.add(0, newImage);
			currentLayer = images.size()-1;
			if(currentLayer < 0)
				currentLayer = 0;

			// Scales to cover the whole view, taking the larger ratio. Example: a 1080x1920 view
			// and a 540x960 bitmap give max(2, 2) = 2.
			sX = getWidth()/newImage.size.x;
			sY = getHeight()/newImage.size.y;
			newImage.scale = new PointF(Math.max(sX, sY), Math.max(sX, sY));

			newImage.active = false;
		}
		invalidate();
		return newImage.id;
	}
	
	/**
	 * The given PointF objects are stored as they are, with no copy. maxLayer is raised past the
	 * given id, so that later layers get new ids.
	 */
	public void addImageOnstart(Bitmap res, PointF position, PointF scale, PointF size, float rotation, boolean activeImage, int id, int resId) {

		// Only EDIT mode
		mode = Mode.EDIT;
		EImage newImage = new EImage();
		newImage.image = res;
		newImage.resId = resId;
		newImage.size = size;
		newImage.position = position;
		newImage.id = id;
		if (id >= maxLayer) maxLayer = id + 1;
		newImage.scale = scale;
		newImage.rotation = rotation;

		if(activeImage){
			images.add(newImage);
			currentLayer = images.size()-1;
			if(currentLayer < 0)
				currentLayer=0;

		} else {
			images.add(0, newImage);
			currentLayer = images.size()-1;
			if(currentLayer < 0)
				currentLayer = 0;

			newImage.scale = scale;
			newImage.active = false;
		}
		invalidate();
	}

	public int addImageResource(int res)
	{
		return addImageResource(res, true);
	}
	/**
	 * Works only in EDIT mode. Any exception from decoding or adding is swallowed and reported as
	 * -1, the same value returned in FINAL mode.
	 */
	public int addImageResource(int res, boolean toFront) {
		if (mode == Mode.EDIT)
		{
			try{
			return addImageBitmap(
						  BitmapFactory.decodeResource(getContext().getResources(), res), toFront, res);
			} catch (Exception e) {
				}
		}
		return -1;
	}

	/**
	 * Hands out the current maxLayer and then bumps it, so the first id is 0.
	 */
	private int getLayerId() {
		maxLayer++;
		return maxLayer-1;
	}

	public void removeCurrent() {
		if (currentLayer >= 0 && currentLayer < images.size()){
			images_deleted.clear();
			//add to undo array
			EImageDeleted eid = new EImageDeleted();
			// The deleted record keeps references to the layer's own bitmap and PointF objects
			// rather than copies.
			eid.image = images.get(currentLayer).image;
			eid.position = images.get(currentLayer).position;
			eid.scale = images.get(currentLayer).scale;
			eid.size = images.get(currentLayer).size;
			eid.rotation = images.get(currentLayer).rotation;
			eid.active = images.get(currentLayer).active;
			eid.id = images.get(currentLayer).id;
			eid.resId = images.get(currentLayer).resId;

			images_deleted.add(eid);
			images.remove(currentLayer);
			// The selection falls to the top layer, or to -1 when the list is now empty.
			currentLayer = images.size()-1;
			invalidate();
		}
	}

	/**
	 * A fresh id is used up even when there is nothing to restore, and that id is returned either
	 * way. A restored layer gets this new id, not its old one, and goes back on top if active or
	 * to the bottom if not.
	 */
	public int undoRemoveCurrent() {
		int lid = getLayerId();
		if(!images_deleted.isEmpty() && images_deleted.get(0) != null) {
			addImageOnstart(images_deleted.get(0).image, images_deleted.get(0).position, images_deleted.get(0).scale, images_deleted.get(0).size, images_deleted.get(0).rotation, images_deleted.get(0).active, lid, images_deleted.get(0).resId);
			images_deleted.clear();
		}
		return lid;
	}
	
	/**
	 * Moves the layer at this list index to the end, so it is drawn last, and selects it.
	 */
	private void bringLayerToFront(int layer)
	{
		EImage img = images.get(layer);
		images.remove(layer);
		images.add(img);
		currentLayer = images.size()-1;
		invalidate();
	}
	
	/**
	 * Looks up the layer by id and swaps it one place toward the top of the drawing order. The
	 * selection follows it. Nothing happens if the id is missing or the layer is already on top.
	 */
	public void bringLayerUp(int layerId)
	{
		for (int i=0; i<images.size(); i++)
		{
			if (images.get(i).id == layerId && i < images.size()-1)
			{
				Collections.swap(images, i, i+1);
				currentLayer = i+1;
				invalidate();				
				break;
			}
		}
	}
	
	/**
	 * Same as bringLayerUp but swaps one place toward the bottom. Nothing happens if the layer is
	 * already at index 0.
	 */
	public void bringLayerDown(int layerId)
	{
		for (int i=0; i<images.size(); i++)
		{
			if (images.get(i).id == layerId && i > 0)
			{
				Collections.swap(images, i, i-1);
				currentLayer = i-1;
				invalidate();				
				break;
			}
		}		
	}
	
	/**
	 * Selects by layer id. An unknown id leaves the selection unchanged.
	 */
	public void chooseLayer(int layerId)
	{
		for (int i=0; i<images.size(); i++)
		{
			if (images.get(i).id == layerId)
			{
				currentLayer = i;
				invalidate();				
				break;
			}
		}				
	}

	/**
	 * Clearing finaled lets the next finalizeEditor save again.
	 */
	public void reset() {
		// With the list empty, index 0 fails the bounds checks, so no layer counts as selected.
		currentLayer = 0;
		this.images.clear();
		this.mode = Mode.EDIT;
		oldMode = this.mode;
		invalidate();

        //reset gson
        finaled = false;
	}

	/**
	 * Entering FINAL hides the selection border on the next draw and stops touch handling.
	 */
	public void finalizeEditor() {
		// Save old mode
		oldMode = mode;
		
		// Change to final mode
		mode = Mode.FINAL;

		invalidate();

		if(!finaled) {
			finaled = true;

			ArrayList<EImageArray> gsonarray = new ArrayList<EImageArray>();
			for (int i = 0; i < images.size(); i++) {
				EImageArray ei = new EImageArray();

				// Only the resource id is saved, not the bitmap, because init rebuilds each layer
				// by decoding that resource.
				ei.image = images.get(i).resId;
				ei.position = images.get(i).position;
				ei.scale = images.get(i).scale;
				ei.size = images.get(i).size;
				ei.rotation = images.get(i).rotation;
				ei.active = images.get(i).active;
				ei.id = images.get(i).id;

				gsonarray.add(ei);
			}
			sFun.setArrayImage("MyCatcher", gsonarray);
		}
	}
	
	/**
	 * If the last finalizeEditor ran while already in FINAL, oldMode is FINAL and this stays in
	 * FINAL.
	 */
	public void definalize() {
		mode = oldMode;
		
		invalidate();
	}
	
	public void setMode(Mode mode)
	{
		switch (mode)
		{
		// definalize may leave the mode at FINAL, so EDIT is set again here.
		case EDIT:
			definalize();
			this.mode = Mode.EDIT;
			break;
		case FINAL:
			finalizeEditor();
			break;
		}	
		invalidate();
	}
	
	public Mode getMode() { return mode; }
	
	public boolean isFinalized() { return  mode == Mode.FINAL; }

	/**
	 * One layer. position is its center in view pixels, size its unscaled bitmap size, rotation in
	 * degrees clockwise, and id the stable layer id used by the layer-ordering methods.
	 */
	public class EImage {
		public Bitmap image = null;
		public PointF position = new PointF();
		public PointF scale  = new PointF();
		public PointF size = new PointF();
		public float rotation = 0;
		public boolean active = true;
		public int id = -1;
		public int resId = 0;
	}

	/**
	 * A snapshot of one removed EImage, kept so undoRemoveCurrent can add it back.
	 */
	public class EImageDeleted {
		public Bitmap image = null;
		public PointF position = new PointF();
		public PointF scale  = new PointF();
		public PointF size = new PointF();
		public float rotation = 0;
		public boolean active = true;
		public int id = -1;
		public int resId = 0;
	}

		/**
		 * The saved form of a layer for sFun. Here image holds the drawable resource id, not a
		 * bitmap.
		 */
		public class EImageArray {

			public int image = 0;
			public PointF position = new PointF();
			public PointF scale = new PointF();
			public PointF size = new PointF();
			public float rotation = 0;
			public boolean active = true;
			public int id = -1;

		}
}
