/*
 * Renders chart bitmaps through three static methods that share no state; each method allocates
 * its own ARGB_8888 bitmap and canvas and returns it. getGraphFill scales a raw price array into a
 * stroked line over an 8 by 4 grid, with an optional dashed reference-price line and optional
 * volume bars. getGraphVol and getGraphSimple read the last cutResolution entries of a ChartData's
 * aF1 array and use its precomputed max and min for scaling; getGraphVol also reads aF2, maxv and
 * minv for its bars. Every method spaces samples evenly across the width and maps a value v to y =
 * bottom - (v - min) * span / range. When the range is not positive, each draws a horizontal line
 * at 85% of its bottom coordinate instead.
 */
package com.valvinor.realtimewidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.valvinor.exchanges.ChartData;
import com.valvinor.global.G;
import com.valvinor.global.U;

public class MyGraph
{

    /**
     * Sample x positions divide by prices.length - 1, so at least two prices are needed for
     * meaningful spacing. If volumes is non-null it is indexed for every price index, so it must
     * be at least as long as prices. An oPrice of 0 means no reference line.
     */
    public static Bitmap getGraphFill(int colorSeed,int width,int height,float density,double[] prices,double[] volumes,double oPrice)
    {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(width, height, conf);
        Canvas cnv = new Canvas(bmp);

        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        double curPrice=0.0;
        double bY;
        double Y_INT;
        // The margin unit is 2.5 density-scaled pixels; X_MAX removes one unit at each side, so
        // samples run from myDensDot to myDensDot + X_MAX.
        double myDensDot=density*2.5;
        Path myPath = new Path();
        Path myPathLine = new Path();
        int resolution=prices.length; // how many steps
        double X_MAX=width-myDensDot-myDensDot;
        double Y_BASE=height-myDensDot*2; // bottom of the price line
        double Y_PAD=3*myDensDot;
        // Example with density 2 and height 100: myDensDot is 5, Y_BASE is 90 and Y_MAX is 85, so
        // the lowest price lands at y 90 and the highest at 90 - 85 = 5.
        double Y_MAX=height-Y_PAD; // vertical span of the price line

        int c,cm=resolution-1;
        double maxOfPrices=Double.MIN_VALUE;
        double minOfPrices=Double.MAX_VALUE;
        for(c=0;c<resolution;c++)
        {
            if(prices[c]>maxOfPrices) maxOfPrices=prices[c];
            if(prices[c]<minOfPrices) minOfPrices=prices[c];
        }
        U.print(maxOfPrices+" "+minOfPrices+" ");

        // The range is zero when all prices are equal, which selects the flat-line branch below
        // and avoids dividing by zero.
        Y_INT=maxOfPrices-minOfPrices;

        // curPrice stays 0 when there is no reference line, and the drawing step later tests for
        // exactly that value. A price above the range clamps to 0.1 rather than 0, so the line is
        // still drawn at the top edge; a price below the range goes to the bottom edge.
        if(oPrice!=0)
        {
            if(oPrice<=minOfPrices)
            {
                curPrice=height;
            }
            else if(oPrice>=maxOfPrices)
            {
                curPrice=0.1;
            }
            else
            {
                // Example with min 10, max 20, oPrice 15 and the numbers above: 90 - 5 * 85 / 10 =
                // 47.5.
                curPrice=Y_BASE-(oPrice-minOfPrices)*Y_MAX/Y_INT;
            }
        }


        myPath.moveTo((float)myDensDot,(float)Y_MAX);
        if(Y_INT>0)
        {
            myPath.lineTo((float)(myDensDot),(float)(Y_BASE-(prices[0]-minOfPrices)*Y_MAX/Y_INT));
            myPathLine.moveTo((float)(myDensDot),(float)(Y_BASE-(prices[0]-minOfPrices)*Y_MAX/Y_INT));


            // x = myDensDot + c * X_MAX / cm puts the first sample on the left margin and the last
            // on myDensDot + X_MAX.
            for(c=1;c<resolution;c++)
            {
                bY=Y_BASE-(prices[c]-minOfPrices)*Y_MAX/Y_INT;
                myPath.lineTo((float)(myDensDot+c*X_MAX/cm),(float)bY);
                myPathLine.lineTo((float)(myDensDot+c*X_MAX/cm),(float)bY);
            }
            myPath.lineTo((float)(myDensDot+X_MAX),(float)(Y_MAX+Y_PAD));
            myPath.lineTo((float)(myDensDot),(float)(Y_MAX+Y_PAD));
            myPath.close();
        }
        else
        {
            // flat data: draw a horizontal line
            float yFlat = (float)(0.85*Y_BASE);
            myPathLine.moveTo((float)myDensDot,yFlat);
            myPathLine.lineTo((float)(myDensDot+X_MAX),yFlat);
        }


        paint1.setColor(colorSeed);
        paint1.setShader(new LinearGradient(0, 0, 0, (height * 4 / 5), 0x80ffffff & colorSeed, 0x20ffffff & colorSeed, Shader.TileMode.CLAMP));

        paint1.setDither(true);
        paint1.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        paint1.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
        paint1.setPathEffect(new CornerPathEffect(6) );
        paint1.setAntiAlias(true);
        // grid
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(density/2);
        paint2.setColor( 0xcc000000 );
        // Nine vertical lines at eighths of the plot width span the full height; Y_MAX + Y_PAD
        // equals height.
        for(c=0;c<=8;c++){cnv.drawLine((float)(myDensDot+c*X_MAX/8),(float)(Y_MAX+Y_PAD),(float)(myDensDot+c*X_MAX/8),(float)0,paint2);}
        // Five horizontal lines fall at quarters of the full height, from y 0 down to y height.
        for(c=0;c<=4;c++){cnv.drawLine((float)myDensDot,(float)(Y_MAX+Y_PAD)*c/4,(float)(myDensDot+X_MAX),(float)(Y_MAX+Y_PAD)*c/4,paint2);}

        // price line
        paint3.setColor( colorSeed );
        paint3.setStrokeWidth(density*2f );

        paint3.setDither(true);
        paint3.setStyle(Paint.Style.STROKE);
        paint3.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        paint3.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
        paint3.setPathEffect(new CornerPathEffect(6) );
        paint3.setAntiAlias(true);
        cnv.drawPath(myPathLine, paint3);

        // Skipped when curPrice was never set, i.e. when oPrice was 0.
        if(curPrice!=0)
        {
            // dashed line at the reference price
            Paint p = new Paint();
            p.setColor(0xff33b5e5);
            p.setStrokeWidth((float)(myDensDot/4));

            p.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
            p.setStyle(Paint.Style.STROKE);

            cnv.drawLine((float)myDensDot,(float)curPrice,(float)(myDensDot+X_MAX),(float)curPrice, p);
        }
        //
        double dffBaseEnd=Y_BASE+myDensDot;
        Path myPathBar = new Path();
        double maxV=Double.MIN_VALUE;
        double minV=Double.MAX_VALUE;

        //
        double dffDiv=Y_MAX/2.0;
        double maxYY,minYY;
        double k;
        if(volumes!=null)
        {
            for(c=0;c<resolution;c++)
            {
                if(volumes[c]>maxV) maxV=volumes[c];
                if(volumes[c]<minV) minV=volumes[c];
            }
            maxYY=maxV;
            // Taking a tenth of the minimum as the floor gives even the smallest volume a visible
            // bar. Example: maxV 100 and minV 50 give a floor of 5 and a span of 95, so volume 50
            // is drawn at 45/95 of the tallest bar.
            minYY=minV/10.0;
            double diffMaxMin=maxYY-minYY;

            paint2.setStyle(Paint.Style.FILL);
            paint2.setColor(0x20000000);
            // Each bar fills its share of the width minus a 1 px gap on each side.
            float halfBar=(float)(X_MAX/resolution)/2f-1;

            /*
            GRID VOLUME
             */
            U.print("MyGraph diff:"+diffMaxMin);
            int cZ;
            // A near-zero span, e.g. all volumes equal to 0, would make the scaled heights
            // meaningless, so decorative bars are drawn instead.
            if(diffMaxMin<0.0001)
            {
                // no volume variation: draw placeholder bars
                double myVariation=height/35;
                for(c=0;c<resolution;c++)
                {
                    cZ=(int)(myDensDot+c*X_MAX/cm);
                    // The cosine of c * 45 radians lies in [-1, 1], so bar heights vary from
                    // myVariation to 3 * myVariation across the columns.
                    k=Math.cos(c*45);
                    cnv.drawRect(cZ-halfBar,(float)dffBaseEnd,cZ+halfBar,(float)(dffBaseEnd-myVariation*2-k*myVariation),paint2);
                }
            }
            else
            {
                for(c=0;c<resolution;c++)
                {
                    k=(volumes[c]-minYY)*dffDiv/diffMaxMin;
                    cZ=(int)(myDensDot+c*X_MAX/cm);
                    // Math.min keeps the smaller y coordinate, so every bar is at least 2 px tall
                    // even for the floor volume.
                    cnv.drawRect(cZ-halfBar,(float)(dffBaseEnd),cZ+halfBar,Math.min((float)(dffBaseEnd-2f),(float)(dffBaseEnd-k)),paint2);
                }
            }
        }

    return bmp;
    }

    /**
     * cutResolution is the number of trailing samples to plot; it must be at least 2 and no more
     * than ChartData.COUNT. xp sets a minimum vertical range as a fraction of the minimum value.
     * isBigZone selects a gradient fill with grid gaps instead of volume bars. exInverse selects
     * G.DARK_COL instead of white for the line.
     */
    public static Bitmap getGraphVol(int width,int height,float density,double xp,int cutResolution,ChartData myChartData,boolean isBigZone,boolean exInverse)
    {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(width, height, conf);
        Canvas cnv = new Canvas(bmp);

        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        int colorLine;
        if(exInverse)
        {
            colorLine=G.DARK_COL;
        }
        else
        {
            colorLine=0xffffffff;
        }
        double bY,Y_INT,Y_MAX,X_MAX,Y_SPAN;

        float lineWidth=density*2f;
        double myDensDot=lineWidth;
        Path myPathLine = new Path();
        Path myPath = new Path();
        double maxOfPrices=myChartData.max;
        double minOfPrices=myChartData.min;
        X_MAX=width-myDensDot-myDensDot;
        int c,j,cm=cutResolution-1;

        // The line's bottom sits one margin unit above the bitmap edge; Y_SPAN later puts its top
        // at one margin unit from y 0.
        Y_MAX=height-myDensDot;
        if(isBigZone) // leave room below the line for the fill
        {
            Y_MAX-=myDensDot;
        }
        Y_SPAN=Y_MAX-myDensDot;

        Y_INT=maxOfPrices-minOfPrices;

        // minimum vertical range relative to the price
        if(Y_INT<(minOfPrices*xp)) Y_INT=minOfPrices*xp;

        // Plots aF1[COUNT - cutResolution] through aF1[COUNT - 1], i.e. the newest cutResolution
        // samples.
        int cutOffReal=(ChartData.COUNT-cutResolution);
        if(Y_INT>0)
        {
            myPathLine.moveTo((float) (myDensDot), (float) (Y_MAX - (myChartData.aF1[cutOffReal] - minOfPrices) * Y_SPAN / Y_INT));
            myPath.moveTo((float) (myDensDot), (float) (Y_MAX - (myChartData.aF1[cutOffReal] - minOfPrices) * Y_SPAN / Y_INT));
            for (c = 1; c < cutResolution; c++)
            {
                bY = Y_MAX - (myChartData.aF1[cutOffReal + c] - minOfPrices) * Y_SPAN / Y_INT;
                myPathLine.lineTo((float) (myDensDot + c * X_MAX / cm), (float) bY);
                myPath.lineTo((float) (myDensDot + c * X_MAX / cm), (float) bY);
            }
        }
        else
        {
            float x0 =(float)myDensDot;
            float yFlat=(float)(0.85 * Y_MAX);
            myPathLine.moveTo( x0,yFlat);
            float x1=(float)(myDensDot + X_MAX);
            myPathLine.lineTo(x1,yFlat);

            myPath.moveTo(x0,yFlat );
            myPath.lineTo(x1,yFlat);
        }


        if(isBigZone)
        {
            // gradient fill below the line
            Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintFill.setColor(colorLine);
            // The masks keep the line color's RGB and cap its alpha at 0xf8 at the top, fading to
            // 0x60 at 80% of the height. CLAMP holds the end color beyond that point.
            paintFill.setShader(new LinearGradient(0, 0, 0, (height * 4 / 5), 0xf8ffffff & colorLine, 0x60ffffff & colorLine, Shader.TileMode.CLAMP));
            paintFill.setDither(true);
            paintFill.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
            paintFill.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
            paintFill.setPathEffect(new CornerPathEffect(6) );
            paintFill.setAntiAlias(true);
            float curX,curY;
            // The fill closes one margin unit below the line's bottom, so it covers the whole area
            // under the curve.
            curY=(float)(Y_MAX+myDensDot);
            myPath.lineTo((float)(myDensDot+X_MAX),curY);
            myPath.lineTo((float)myDensDot,curY);
            myPath.close();
            cnv.drawPath(myPath,paintFill);

            // vertical grid lines
            Paint paintGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintGrid.setStyle(Paint.Style.STROKE);
            paintGrid.setStrokeWidth(density/2f+0.5f );
            // MULTIPLY with a fully transparent source gives zero alpha and zero color wherever it
            // draws, so these strokes cut transparent vertical gaps through the fill at each
            // sample column.
            paintGrid.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            paintGrid.setColor(0);
            for(c=0;c<cutResolution;c++)
            {
                curX=(float)(myDensDot+c*X_MAX/cm);
                cnv.drawLine(curX,curY,curX,0,paintGrid);
            }
        }
        paint1.setStyle(Paint.Style.STROKE);

        if(isBigZone)
        {
            paint1.setStrokeWidth(density*1.5f);
        }
        else
        {
            paint1.setStrokeWidth(lineWidth);
        }

        paint1.setColor( colorLine );

        paint1.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        paint1.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
        paint1.setPathEffect(new CornerPathEffect(4) );

        cnv.drawPath(myPathLine, paint1);

        if(!isBigZone)
        {
            // volume bars
            Path myPathBar = new Path();

            // height / 2 is integer division; the tallest volume bar reaches half the bitmap
            // height.
            double dffDiv = height / 2;
            double k, maxYY, minYY;

            maxYY = myChartData.maxv;
            // As in getGraphFill, a tenth of the minimum volume serves as the floor, so the
            // smallest bar stays visible.
            minYY = myChartData.minv / 10.0;
            double diffMaxMin = maxYY - minYY;

            paint2.setStyle(Paint.Style.FILL);
            // The bars use the line color at up to half alpha.
            paint2.setColor(0x80ffffff & colorLine);
            float halfBar = (float) (X_MAX / cutResolution) / 2f - 1;

            U.print("MyGraph diff:" + diffMaxMin);
            if (diffMaxMin < 0.0001)
            {
                // no volume variation: draw placeholder bars
                double myVariation = height / 35;
                for (c = 0; c < cutResolution; c++)
                {
                    j = (int) (c * X_MAX / cm + myDensDot);
                    k = Math.cos(c * 45);
                    cnv.drawRect(j - halfBar, (float) Y_MAX, j + halfBar, (float) (Y_MAX - myVariation * 2 - k * myVariation), paint2);
                }
            }
            else
            {
                for (c = 0; c < cutResolution; c++)
                {
                    j = (int) (c * X_MAX / cm + myDensDot);
                    k = (myChartData.aF2[cutOffReal + c] - minYY) * dffDiv / diffMaxMin;
                    cnv.drawRect(j - halfBar, (float) (Y_MAX), j + halfBar, Math.min((float) (Y_MAX - 2f), (float) (Y_MAX - k)), paint2);
                }
            }
        }
        return bmp;
    }

    /**
     * Draws the same trailing window as getGraphVol's isBigZone mode, but in a fixed translucent
     * grey. There is no xp range floor, no volume bars, and the margin is one density unit instead
     * of two.
     */
    public static Bitmap getGraphSimple(int width,int height,float density,int cutResolution,ChartData myChartData)
    {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(width, height, conf);
        Canvas cnv = new Canvas(bmp);

        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        double bY,Y_INT,Y_MAX,X_MAX,Y_SPAN;

        double myDensDot=density;
        Path myPathLine = new Path();
        Path myPath = new Path();
        double maxOfPrices=myChartData.max;
        double minOfPrices=myChartData.min;
        X_MAX=width-myDensDot-myDensDot;
        int c,cm=cutResolution-1;

        // The bottom sits two margin units above the edge; Y_SPAN puts the top at one unit from y
        // 0.
        Y_MAX=height-myDensDot-myDensDot;

        Y_SPAN=Y_MAX-myDensDot;

        Y_INT=maxOfPrices-minOfPrices;

        int cutOffReal=(ChartData.COUNT-cutResolution);
        if(Y_INT>0)
        {
            myPathLine.moveTo((float) (myDensDot), (float) (Y_MAX - (myChartData.aF1[cutOffReal] - minOfPrices) * Y_SPAN / Y_INT));
            myPath.moveTo((float) (myDensDot), (float) (Y_MAX - (myChartData.aF1[cutOffReal] - minOfPrices) * Y_SPAN / Y_INT));
            for (c = 1; c < cutResolution; c++)
            {
                bY = Y_MAX - (myChartData.aF1[cutOffReal + c] - minOfPrices) * Y_SPAN / Y_INT;
                myPathLine.lineTo((float) (c * X_MAX / cm + myDensDot), (float) bY);
                myPath.lineTo((float) (c * X_MAX / cm + myDensDot), (float) bY);
            }
        }
        else
        {
            float x0 =(float)myDensDot;
            float yFlat=(float)(0.85 * Y_MAX);
            myPathLine.moveTo( x0,yFlat);
            float x1=(float)(myDensDot + X_MAX);
            myPathLine.lineTo(x1,yFlat);

            myPath.moveTo(x0,yFlat );
            myPath.lineTo(x1,yFlat);
        }


        // gradient fill below the line
        Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFill.setColor(0xa0888888);
        paintFill.setShader(new LinearGradient(0, 0, 0, (height * 4 / 5), 0xa0888888, 0x40888888, Shader.TileMode.CLAMP));
        paintFill.setDither(true);
        paintFill.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        paintFill.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
        paintFill.setPathEffect(new CornerPathEffect(6) );
        paintFill.setAntiAlias(true);
        float curX,curY;
        // The fill closes one margin unit below the line's bottom.
        curY=(float)(Y_MAX+myDensDot);
        myPath.lineTo((float)(myDensDot+X_MAX),curY);
        myPath.lineTo((float)myDensDot,curY);
        myPath.close();
        cnv.drawPath(myPath,paintFill);

        // vertical grid lines
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(density/2f+0.5f );
        // As in getGraphVol, a transparent source in MULTIPLY mode erases pixels, leaving
        // see-through vertical gaps in the fill.
        paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        paint2.setColor(0);
        for(c=0;c<cutResolution;c++)
        {
            curX=(float)(c*X_MAX/cm+myDensDot);
            cnv.drawLine(curX,curY, curX,0,paint2);
        }

        paint1.setStyle(Paint.Style.STROKE);
        paint1.setStrokeWidth(density*2f);
        paint1.setColor( 0xa0888888 );

        paint1.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        paint1.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
        paint1.setPathEffect(new CornerPathEffect(4) );

        cnv.drawPath(myPathLine, paint1);

        return bmp;
    }
}
