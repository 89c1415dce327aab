/**
 * Builds an arrow that crosses a boundary line at its midpoint. getArrowXY finds two points on the
 * line's perpendicular bisector, one on each side about AL pixels from the line and kept inside
 * X1..X2, Y1..Y2. DrawArrow turns a fixed arrow outline to match and anchors it at one of them.
 * CifFlag halves every length.
 */
public class IvsDrawLine{
	/*=========================================================================*/
	// Boundary Arrow Location 
	/*=========================================================================*/
	public static int[] getArrowXY(int x1, int y1, int x2, int y2, int X1, int Y1, int X2, int Y2, boolean CifFlag, int m_bLtoRFlag) {
		int[] XY = new int[4];
		int midX = (x1+x2)/2;
		int midY = (y1+y2)/2;
		int AL = CifFlag?28:56;
		// Near-vertical lines get a horizontal crossing and near-horizontal ones a vertical
		// crossing, so the slope branch only sees run and rise above 15, and a1 and a2 stay finite
		// and nonzero.
		if(Math.abs(x1-x2)<=15){
			XY[0] = midX-AL;
			XY[1] = midY;
			XY[2] = midX+AL;
			XY[3] = midY;
			if(XY[0] < X1) XY[0] = X1; else if(XY[0] > X2) XY[0] = X2;
			if(XY[1] < Y1) XY[1] = Y1; else if(XY[1] > Y2) XY[1] = Y2;
			if(XY[2] < X1) XY[2] = X1; else if(XY[2] > X2) XY[2] = X2;
			if(XY[3] < Y1) XY[3] = Y1; else if(XY[3] > Y2) XY[3] = Y2;
		}else if(Math.abs(y1-y2)<=15){
			XY[0] = midX;
			XY[1] = midY-AL;
			XY[2] = midX;
			XY[3] = midY+AL;
			if(XY[0] < X1) XY[0] = X1; else if(XY[0] > X2) XY[0] = X2;
			if(XY[1] < Y1) XY[1] = Y1; else if(XY[1] > Y2) XY[1] = Y2;
			if(XY[2] < X1) XY[2] = X1; else if(XY[2] > X2) XY[2] = X2;
			if(XY[3] < Y1) XY[3] = Y1; else if(XY[3] > Y2) XY[3] = Y2;
			
		}else{
			int count = 1;
			double x_1, y_1, x_2, y_2, l;
			double a1 = ((double)y1-y2)/((double)x1-x2);
			double b1 = y1-(a1*x1);
			double a2 = 1.0/(-a1);
			double b2 = midY-(a2*midX);
			// Steps left one pixel at a time until the distance to the line reaches AL: for
			// (0,0)-(100,100) at full size, a1 is 1, b2 is 100, and step 40 gives (10, 90), 56.6
			// away.
			do{
				x_1 = midX-count;
				y_1 = (a2*x_1)+b2;
				l = (Math.abs((a1*x_1)-y_1+b1))/Math.sqrt(Math.pow(a1, 2)+1.0);
				count++;
			}while(l<AL);
			// Each clamp sets one coordinate and recomputes the other from the bisector, so the
			// point slides along it.
			if(x_1 < X1) {
				x_1 = X1;
				y_1 = (a2*x_1)+b2;
				if(y_1 < Y1){
					y_1 = Y1;
					x_1 = (y_1-b2)/a2;
				}else if(y_1 > Y2){
					y_1 = Y2;
					x_1 = (y_1-b2)/a2;
				}
			}else if(x_1 > X2){
			    x_1 = X2;
			    y_1 = (a2*x_1)+b2;
				if(y_1 < Y1){
					y_1 = Y1;
					x_1 = (y_1-b2)/a2;
				}else if(y_1 > Y2){
					y_1 = Y2;
					x_1 = (y_1-b2)/a2;
				}
			}
			if(y_1 < Y1){
				y_1 = Y1;
				x_1 = (y_1-b2)/a2;
				if(x_1 < X1){
					x_1 = X1;
					y_1 = (a2*x_1)+b2;
				}else if(x_1 > X2){
					x_1 = X2;
					y_1 = (a2*x_1)+b2;
				}
			}else if(y_1 > Y2){
				y_1 = Y2;
				x_1 = (y_1-b2)/a2;
				if(x_1 < X1){
					x_1 = X1;
					y_1 = (a2*x_1)+b2;
				}else if(x_1 > X2){
					x_1 = X2;
					y_1 = (a2*x_1)+b2;
				}
			}
			XY[0] = (int)x_1;
			XY[1] = (int)y_1;
			count = 1;
			do{
				x_2 = midX+count;
				y_2 = (a2*x_2)+b2;
				l = (Math.abs((a1*x_2)-y_2+b1))/Math.sqrt(Math.pow(a1, 2)+1);
				count++;
			
			}while(l<AL);
			if(x_2 < X1) {
				x_2 = X1;
				y_2 = (a2*x_2)+b2;
				if(y_2 < Y1){
					y_2 = Y1;
					x_2 = (y_2-b2)/a2;
				}else if(y_2 > Y2){
					y_2 = Y2;
					x_2 = (y_2-b2)/a2;
				}
			}else if(x_2 > X2){
				x_2 = X2;
				y_2 = (a2*x_2)+b2;
				if(y_2 < Y1){
					y_2 = Y1;
					x_2 = (y_2-b2)/a2;
				}else if(y_2 > Y2){
					y_2 = Y2;
					x_2 = (y_2-b2)/a2;
				}
			}
			
			if(y_2 < Y1){
				y_2 = Y1;
				x_2 = (y_2-b2)/a2;
				if(x_2 < X1){
					x_2 = X1;
					y_2 = (a2*x_2)+b2;
				}else if(x_2 > X2){
					x_2 = X2;
					y_2 = (a2*x_2)+b2;
				}
			}else if(y_2 > Y2){
				y_2 = Y2;
				x_2 = (y_2-b2)/a2;
				if(x_2 < X1){
					x_2 = X1;
					y_2 = (a2*x_2)+b2;
				}else if(x_2 > X2){
					x_2 = X2;
					y_2 = (a2*x_2)+b2;
				}
			}
			XY[2] = (int)x_2;
			XY[3] = (int)y_2;
		}
		return DrawArrow(XY, m_bLtoRFlag, CifFlag);
	}
	
	public static int[] DrawArrow(int[] xy, int m_bLtoRFlag, boolean CifFlag){
		int ARROW[] = new int[16];
		int QL = CifFlag?20:40;
		int PL = CifFlag?16:32;
		int NL = CifFlag?8:16;
		int ML = CifFlag?56:112;
		double pi = 3.1415926;
	    // When both points share an x this is 0, and the shaft is stretched to the segment's
	    // length.
	    double arc = Math.atan((xy[0]-xy[2])*1.0/(xy[1]-xy[3]));
	    if(arc==0.0) ML = Math.abs(xy[1]-xy[3]);
	    	
	    // Eight (x, y) pairs: tip at the origin, head corners at plus and minus QL, a shaft of
	    // half-width NL back to -ML, closing at the tip.
	    ARROW[0] = 0;		ARROW[1] = 0;
	    ARROW[2] = -QL;		ARROW[3] = -PL;
	    ARROW[4] = -NL;		ARROW[5] = -PL;
	    ARROW[6] = -NL;		ARROW[7] = -ML;
	    ARROW[8] = NL;		ARROW[9] = -ML;
	    ARROW[10] = NL;		ARROW[11] = -PL;
	    ARROW[12] = QL;		ARROW[13] = -PL;
	    ARROW[14] = 0;		ARROW[15] = 0;
	    
		// Flag 1 anchors the arrow at the second point and flag 0 at the first, each with its own
		// turn.
		if(m_bLtoRFlag == 1){
			if(arc>=0.0) arc=2.0*pi-arc;
			else arc = pi-arc;
		}else{	
			if(arc>=0.0) arc = pi-arc;
			else arc = 2.0*pi-arc;
		}
		for(int i=0;i<16;i+=2){
			// Rotation by arc, truncated toward zero, then moved onto the anchor point.
			double aa = ARROW[i]*Math.cos(arc)-ARROW[i+1]*Math.sin(arc);
			double bb = ARROW[i]*Math.sin(arc)+ARROW[i+1]*Math.cos(arc);
			ARROW[i] = (int)aa;
			ARROW[i+1] = (int)bb;
			if(m_bLtoRFlag == 0){
				ARROW[i] +=  xy[0];
				ARROW[i+1] +=  xy[1];
			}else{
				ARROW[i] +=  xy[2];
				ARROW[i+1] +=  xy[3];
			}
		}
		return ARROW;
	}
	
	
	public static void Log(String str){
		System.out.println(str);
	}
}
