/*
 * Full-screen activity that loads one bitmap named by its intent extras through ImageHelper, then
 * lets the user pan it with one finger and pinch-zoom it with two, all by rewriting the
 * ImageView's matrix. onCreate sets up the view and loads the image, the first window focus
 * measures view and drawable and fits the image, and onTouch then drives a small state machine
 * held in mode. Each gesture snapshots the matrix into savedMatrix when it starts, and every move
 * rebuilds the matrix from that snapshot, so offsets and scales are measured from where the
 * gesture began.
 */
package net.normenex.android.widgets;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.valralor.pass.helpers.ImageHelper;
import com.valralor.passengine.emtpasslite.R;

public class ImageViewer extends Activity implements View.OnTouchListener  {
	
	private static final String TAG = ImageViewer.class.getSimpleName();
	public static final String EXTRA_DATA_FILE_NAME = "data_file_name";
	public static final String EXTRA_FILE_CONTENT_TYPE = "file_content_type";

	protected ImageView view;
	protected Matrix    matrix = new Matrix();
	protected Matrix    savedMatrix = new Matrix();
	/**
	 * One of NONE, DRAG or ZOOM; only ACTION_MOVE acts on it.
	 */
	protected int       mode = NONE;
	protected PointF    start = new PointF();
	protected PointF    mid = new PointF();
	/**
	 * Finger spacing when the pinch began, the divisor of the zoom ratio.
	 */
	protected float     oldDist = 1f;
	protected RectF     viewRect;
	protected float[]   matrixValues = new float[ 9 ]; 
	/**
	 * Intrinsic drawable size in pixels at scale 1, filled at first focus.
	 */
	protected float     height;
	protected float     width;
	protected static final int NONE = 0;
	protected static final int DRAG = 1;
	protected static final int ZOOM = 2;
	private  static final float MAX_ZOOM  = 5.f;
	private  static final float MIN_ZOOM  = 0.5f;
	

	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		super.onWindowFocusChanged( hasFocus );
	    
	    // View and drawable sizes are read here, once the window has focus and layout is done. The
	    // fit is applied on the first focus only; a later one keeps the user's zoom and position.
	    if( hasFocus && this.viewRect == null ){
	    	this.height = view.getDrawable().getIntrinsicHeight();
	    	this.width = view.getDrawable().getIntrinsicWidth();
		    this.viewRect = new RectF( 0, 0, view.getWidth(), view.getHeight() );
		    
		    this.zoomToScreen();
	    }
	    
	 }
	

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		
		// Window features and flags are set before setContentView, which the platform requires.
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );						
		  								
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
							  WindowManager.LayoutParams.FLAG_FULLSCREEN );
								    
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.image_viewer );
		view = (ImageView) findViewById( R.id.image_view );
		view.setScaleType( ImageView.ScaleType.MATRIX );
		
		Bundle extras = getIntent().getExtras(); 
		if( extras != null ){
			String dataFileName = extras.getString( EXTRA_DATA_FILE_NAME );
			String fileContentType = extras.getString( EXTRA_FILE_CONTENT_TYPE );

			Bitmap bitmap = ImageHelper.getImage( this, dataFileName, fileContentType );
			// A file that yields no bitmap closes the viewer and tells the user.
			if ( bitmap == null ) {
				finish();
				Toast.makeText( this, "no image", Toast.LENGTH_LONG ).show();
			}
			else {
				view.setImageBitmap( bitmap );
			}
		}
	    
	    view.setOnTouchListener(this);
		
	    this.matrix.setTranslate( 1f, 1f );		
		view.setImageMatrix( this.matrix );
	 }

	
	@Override
	protected void onDestroy() {
		if( view != null ){
			// Detaches the bitmap so the view no longer holds it once the activity is gone.
			view.setImageBitmap( null );
		}
		
		super.onDestroy();
	}
	
	
	
	@Override
	public void onBackPressed() {
	    this.finish();
	}
	
	
	@Override
	public boolean onTouch( View 	  v,
							MotionEvent event){
        view = (ImageView) v;
		
		// Handle touch events here...
        switch ( event.getAction() & MotionEvent.ACTION_MASK ) {
	        // Masking the action drops the pointer index, so any extra finger lands in
	        // ACTION_POINTER_DOWN below.
	        case MotionEvent.ACTION_DOWN:
	        	savedMatrix.set( this.matrix );
	            start.set( event.getX(), event.getY() );
	            mode = DRAG;
	            break;
	            
	        case MotionEvent.ACTION_POINTER_DOWN:
	            oldDist = spacing( event );
	            // Fingers closer than 10px do not start a pinch, which also keeps oldDist well
	            // above zero for the ratio computed in ZOOM.
	            if( oldDist > 10f ){
	            	savedMatrix.set( this.matrix );
	            	midPoint( mid, event );
	                mode = ZOOM;
	            }
	            break;
	            
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	            // Lifting any finger ends the gesture; a finger left on the screen does nothing
	            // until all fingers lift and one touches again.
	            mode = NONE;
	            break;
	            
	        case MotionEvent.ACTION_MOVE:
	            if ( mode == DRAG ) { 
	                matrix.set( savedMatrix );
	                matrix.getValues( matrixValues );	                
	                float currentY = matrixValues[Matrix.MTRANS_Y];
	                float currentX = matrixValues[Matrix.MTRANS_X];
	                float currentScale = matrixValues[Matrix.MSCALE_X];
	                float currentHeight = this.height * currentScale;
	                float currentWidth  = this.width  * currentScale;
	                // The offset is the total movement since ACTION_DOWN, applied to the snapshot,
	                // not a per-event delta.
	                float translateY = event.getY() - start.y;
	                float translateX = event.getX() - start.x;
	                float newY = currentY + translateY;
	                float newX = currentX + translateX;
	                RectF drawingRect = new RectF( newX, newY, (newX + currentWidth), (newY + currentHeight) );	                
	                if( drawingRect != null ){
                        // For each axis the min or max of the two edge gaps says how far to push
                        // the image back. E.g. view 0..1000, image moved to 300 above the top and
                        // 600 for its bottom: gaps 400 and 300, diffUp 300, so it shifts down to
                        // top 0. A 1300-tall image at -600..700 gives gaps 300 and 600 and shifts
                        // to bottom 1000. A smaller image thus stays inside the view, and a larger
                        // one keeps covering it.
                        float diffUp    = Math.min( this.viewRect.bottom - drawingRect.bottom, this.viewRect.top - drawingRect.top );
                        float diffDown  = Math.max( this.viewRect.bottom - drawingRect.bottom, this.viewRect.top - drawingRect.top );
                        float diffLeft  = Math.min( this.viewRect.left - drawingRect.left, this.viewRect.right - drawingRect.right );
                        float diffRight = Math.max( this.viewRect.left - drawingRect.left, this.viewRect.right - drawingRect.right );
                        if( diffUp > 0 ){
                        	translateY += diffUp;
                        }
                        if( diffDown < 0 ){
                        	translateY += diffDown;
                        }
                        if( diffLeft > 0 ){
                        	translateX += diffLeft;
                        }
                        if( diffRight < 0 ){
                        	translateX += diffRight;
                        }
	                }
	                matrix.postTranslate( translateX, translateY );
	                
	            }
	            else if ( mode == ZOOM ) { 
	                float newDist = spacing( event );
	                if ( newDist > 10f ) {
	                    matrix.set( savedMatrix );
	                    // The ratio is clamped so its product with the snapshot's scale stays
	                    // within 0.5..5: at scale 2, spreading from 100 to 400px gives 4, capped
	                    // to 2.5 for a total of 5.
	                    float scale = ( newDist / oldDist );
	                    matrix.getValues( matrixValues );
	                    float currentScale = matrixValues[ Matrix.MSCALE_X ];
	                    if( ( scale * currentScale ) > MAX_ZOOM ){
	                    	scale = MAX_ZOOM / currentScale;
	                    }
	                    else if( (scale * currentScale) < MIN_ZOOM ){
	                    	scale = MIN_ZOOM / currentScale;
	                    }
	                    // Scaling about the finger midpoint keeps the point between the fingers
	                    // fixed on screen.
	                    matrix.postScale( scale, scale, mid.x, mid.y );
	                }
	            }
	            break;
		}
        
        view.setImageMatrix( this.matrix );
        // Returning true claims the touch stream, which is needed to receive the MOVE and UP
        // events that follow.
        return true; // handled
        
	}
	
	
    // scale and shift to fit screen
    protected void zoomToScreen() {
    	if( viewRect != null ){
	        float scale;
	        // scale y to fit view
	        scale = ( viewRect. height( ) / height * 0.9f );            
	        // but if scaling x is too large, then scale x instead
	        float scalex = (( viewRect.width() / width * 0.9f ));
	        // Takes the smaller of the two 90% fit scales, then clamps. E.g. a 2000x1000 image in
	        // a 1080x1920 view: height fit 1.728, width fit 0.486, clamped up to 0.5, then shifted
	        // by 540-500=40 and 960-250=710 to center it.
	        if( scale > scalex ){ // would the scale factor make the bitmap too wide for the screen?
	            scale = scalex;
	        }
	        if( scale < MIN_ZOOM ){
	        	scale = MIN_ZOOM;
	        }
	        else if( scale > MAX_ZOOM ){
	        	scale = MAX_ZOOM;
	        }
	        matrix.preScale( scale, scale );
	        // shift the origin to the center of the scaled bitmap
	        matrix.postTranslate(  viewRect.width()  / 2 - width  / 2 * scale,
	        					   viewRect.height() / 2 - height / 2 * scale );
	        view.setImageMatrix( matrix );
    	}
    }
    
    
	/** Determine the space between the first two fingers */
    protected float spacing( MotionEvent event ) {
    	float x = event.getX( 0 ) - event.getX( 1 );
	    float y = event.getY( 0 ) - event.getY( 1 );
	    // Euclidean distance between pointers 0 and 1; onTouch calls this only when a second
	    // pointer is down.
	    return FloatMath.sqrt( x * x + y * y );
    }
    
    
	/** Calculate the mid point of the first two fingers */
	protected void midPoint( PointF point,
						   MotionEvent event ) {
	    float x = event.getX( 0 ) + event.getX( 1 );
	    float y = event.getY( 0 ) + event.getY( 1 );
	    // Average of the two pointers, written into the given point so the caller's PointF is
	    // reused.
	    point.set( x / 2, y / 2 );
	}
}
