/*
 * Tracks a button's rectangle, its touch feedback and an animated glide towards a target point.
 * Touch handling lifts the image while a finger is held on it. setupMove starts a glide, and
 * repeated move calls carry it out.
 */
package org.alravo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class myButton {
   RectF r;
   Paint p;   
   String text;
   float x,y,w,h,xOffset,yOffset;
   float goToYSpeed;
   float goToXSpeed;
   float goToY;
   Bitmap icon;
   Matrix m;
   /**
    * A value of -1 means no glide is in progress.
    */
   float goToX=-1;
   boolean hasImage;
   int genInt=0;
   static float speed=30;
   static float hitBloat=10;
   float heldDown=0;
   
   public myButton( int x,int y,int w,int h,String t){
	   init( x, y, w, h,t);
   }
   
   public myButton( int x,int y,Bitmap i){
	   icon=i;
	   hasImage=true;
	   m=new Matrix();
	   // The given point becomes the centre of the image.
	   init(x-i.getWidth()/2, y-i.getHeight()/2, i.getWidth(), i.getHeight(), "") ;
   }
   
   public void moveX( int x ){
	   // This needs an image, so it cannot be used with the text constructor.
	   this.x= x-icon.getWidth()/2;
   }
   
   void init(int x,int y,int w,int h,String t){
	   this.x=x;
	   this.y=y;
	   this .w=w;
	   this .h=h;	   
	   text=t;
	   p=new Paint();
	   p.setColor(0xFFAAAAFF);
	   r=new RectF(x,y,x+w,y+h);
   }
   
   public void paint(Canvas g){
	   g.drawBitmap(icon,xOffset+ x, yOffset+y, p);		   
   }
   
   public boolean hit( float tx, float ty){
	   // The touch area is widened by hitBloat on each side. It includes the horizontal offset but
	   // not the vertical lift.
	   return tx>xOffset+ x-hitBloat&& tx<xOffset+ x+w+hitBloat&& ty>y-hitBloat && ty<y+h+hitBloat;
   }
   
   public void held(float tx,float ty){
	   if(hit(tx,ty))
		   yOffset=-15;
	   else
		   yOffset=0;
   }
   
   public void setupMove( float tx,float ty){
	   ty=ty-icon.getHeight()/2;
	   // The lift is added into the position before the glide starts, so the button moves on from
	   // where it is drawn.
	   x +=xOffset ;
	   y +=yOffset;
	   yOffset=0;
	   xOffset=0;
	   // The gap is split into 30 equal steps. For example, from 0 to 300 each step is 10, so
	   // after 28 steps x is 280 and snaps to 300.
	   goToXSpeed=(tx-x)/speed;
	   goToYSpeed=(ty-y)/speed;
	   goToX=tx;
	   goToY=ty;
   }
   public void move(){
	   if(goToX!=-1){
		   // The button is partly transparent while it moves.
		   p.setAlpha(150);
		   x+=goToXSpeed;
		   y+=goToYSpeed;
		   // Arrival is judged on x alone, within two steps of the target, and y is snapped too.
		   if(Math.abs(x-goToX)<=Math.abs(goToXSpeed*2)){
			   x=goToX;
			   y=goToY;
			   goToXSpeed=0;
			   goToX=-1;
			   p.setAlpha(255);
		   }
	   }
	   
   }
   
}
