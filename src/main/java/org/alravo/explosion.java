/*
 * Runs a particle burst: the constructor scatters particles from one point with random velocities,
 * step advances them and retires those past the distance limit, and paint draws the survivors.
 * Positions are kept at ten times screen scale so small integer velocities give smooth motion. The
 * shared sprite array must be set before construction.
 */
package org.alravo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

public class explosion {

	public  short xStart,yStart;//position
	public byte xSpeed=2,ySpeed=2;
	public boolean finished;
	public byte numberKilled,i;
	public static Random rand;
	/**
	 * Each row holds x, y, x velocity, y velocity and distance travelled, all at the enlarged
	 * scale.
	 */
	public short[][] positions;
	public  short explosionDistance;
	public static Paint p;
    public  int colour;
    public int size=5;
    int saveColour;
    int sparkNum;
    public static Bitmap[] spark; 

        // Start of the explosion.
        // maxDistance= how far out should the particles travel
        // expNumber=number of particles
  public explosion(int xPos, int yPos,int expNumber,int maxDistance, int colourVal){
      sparkNum=colourVal;
         // Without sprites the constructor stops here, leaving no particle rows.
         if(spark==null)
            return;
      if(p==null)
          p=new Paint();
         explosionDistance=(short)maxDistance;
         positions= new short[expNumber] [5] ;
         xStart=(short) (xPos*10);// gen particles in enlarged grid to apply distance to them.
         yStart=(short) (yPos*10);
         numberKilled=0;
         if(rand==null)
             rand=new Random();
         for(i=0;i<positions.length;i++){
            positions[i][0]=xStart;/* x start*/
            positions[i][1]=yStart;/* y start*/
            // The remainder of a signed int gives velocities from -29 to 29.
            positions[i][2]=(byte) (rand.nextInt()%30);/* x velocity (random start)*/
            positions[i][3]=(byte) (rand.nextInt()%30);/* y velocity(random start) */
            // A pair is redrawn when its components nearly cancel, for example 15 and -10, whose
            // sum of 5 is under 10.
            if ((positions[i][2]==0 && positions[i][3]==0) || Math.abs(positions[i][2]+positions[i][3])<10 ){/* didnt move, retry pos */
                // Stepping the counter back makes the loop refill the same row.
                i--;
                continue;
            }
            

         }
         finished=false;
  }

  public void step(){

     for(i=0;i<positions.length;i++){ 
        if(positions[i][0] ==-999)
            continue;    
           
        if(positions[i][4]>explosionDistance){
         
           numberKilled++;
           // An x of -999 marks a retired particle, which step and paint then skip.
           positions[i][0]=-999;
           continue;
        }
            
        positions[i][0]+=positions[i][2];
        positions[i][1]+=positions[i][3];
        // The travelled distance grows by the speed divided by ten, rounded down. For example,
        // velocities 20 and -15 add 3 per step, so with a limit of 30 the particle is retired
        // after 11 steps, at distance 33.
        positions[i][4]+= (Math.abs(positions[i][2])+Math.abs(positions[i][3]))/10;
    }
    // The burst is finished once every particle has been retired.
    if(numberKilled==positions.length)
        finished=true;
  }
  
  public void paint(Canvas g){
      try{
      if(finished)
	  return;
    
        
    for( i=0;i<positions.length;i++)
       if(positions[i][0]!=-999 )
          g.drawBitmap(spark[sparkNum],positions[i][0]/10 , positions[i][1]/10, p);

      }catch(Exception e) {
          // Any drawing error ends the burst, so it is not drawn again.
          finished=true;
      }
   }
}
