/*
 * Loads chart series from DynamoDB and turns them into lists of GenTxn. Each stored attribute is
 * Base64 text of zlib-compressed, comma-separated ASCII numbers. Each series is laid out as
 * 50-entry blocks, one block per chart period, and a per-period offset picks the block to read.
 * getAWSList pairs times from one row with values from a second row. getAWSListv reads t, p and v
 * from a single row and puts an entry with summed volumes ahead of the 50 candles. Each call
 * builds its own credentials provider, client and mapper, so the two methods share no state.
 */
package com.valvinor.aws;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.util.Base64;
import com.valvinor.exchanges.GenTxn;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.util.ArrayList;
import java.util.zip.Inflater;

public class AWSUtil {

    /**
     * The size of one period block, and the number of candles both methods read from the chosen
     * offset.
     */
    final static int MAX_CNT = 50;

    /**
     * Throws if either row is missing, since load returns null. It also throws if a decoded list
     * has fewer than offset+50 entries.
     */
    public static ArrayList<GenTxn> getAWSList(Context context, int mrk, String sym, int period) throws Exception
    {
        ArrayList<GenTxn> list = new ArrayList<>();
        // Initialize the Amazon Cognito credentials provider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                "YOUR_COGNITO_IDENTITY_POOL_ID", // 자격 증명 풀 ID
                Regions.AP_NORTHEAST_2// 리전
        );

        AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
        // Sets the client to the same region as the identity pool so that credentials and table
        // requests both go to that region.
        ddbClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));
        DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);

        //////////////////////////////// Time //////////////////////////////////////////
        String exNick = G.getEXNick(mrk, sym);
        // A fixed range key selects the time row for this exchange nick, and the sym row below
        // holds the values. Both rows are indexed the same way, so entry i of each forms one
        // candle.
        AWSRTW coinData = mapper.load(AWSRTW.class, exNick, "TtTt");

        byte[] bytes1 = Base64.decode(coinData.getData());
        // A single inflate call fills at most 8192 bytes, so a longer payload is cut off and the
        // last number may be partial.
        Inflater inflater1 = new Inflater();
        inflater1.setInput(bytes1, 0, bytes1.length);
        byte[] result1 = new byte[8192];
        int l1 = inflater1.inflate(result1);
        inflater1.end();
        String str1 = new String(result1, 0, l1, "US-ASCII");
        // split drops trailing empty strings, so a trailing comma adds no entry.
        String[] TIms = str1.split(",");

        U.print("AWSUTIL:" + exNick + " :" + sym);

        ////////////////////////////// Val /////////////////////////////////
        byte[] bytes2 = null;
        int l2 = 0;
        String[] VIms = null;
        String str2 = null;
        byte[] result2 = null;
        Inflater inflater2 = null;

        //different cases btwn up / down
        AWSRTW awsRecord = null;
        // For Coincheck the range key is looked up in upper case; every other market uses sym as
        // given.
        if(mrk == G.EXID_CCK) awsRecord = mapper.load(AWSRTW.class, exNick, sym.toUpperCase());
        else awsRecord = mapper.load(AWSRTW.class, exNick, sym);

        bytes2 = Base64.decode(awsRecord.getData());
        inflater2 = new Inflater();
        inflater2.setInput(bytes2, 0, bytes2.length);
        result2 = new byte[8192];
        l2 = inflater2.inflate(result2);
        inflater2.end();
        str2 = new String(result2, 0, l2, "US-ASCII");
        VIms = str2.split(",");

        U.print("AWSUTIL size:"+TIms.length+" :"+VIms.length);


        int offset = 0;
        // Any period not listed, CHART_1M included, keeps offset 0. For example, CHART_1H gives
        // offset 200, so entries 200 to 249 of both arrays are read.
        if (period != G.CHART_1M)
        {
            if(period == G.CHART_5M) offset = 50;
            else if(period == G.CHART_15M) offset = 100;
            else if(period == G.CHART_30M) offset = 150;
            else if(period == G.CHART_1H) offset = 200;
            else if(period == G.CHART_1D) offset = 250;
            else if(period == G.CHART_4H) offset = 300;

        }


        // for 50 candles
        for(int i=0; i<MAX_CNT; i++){
            // Times are parsed as double and then truncated to long, so text in exponent form
            // still parses. The third argument is always 0.0 here.
            list.add(new GenTxn((long)Double.parseDouble(TIms[i+offset]),Double.parseDouble(VIms[i+offset]),0.0));
        }

        return list;
    }

    public static ArrayList<GenTxn> getAWSListv(Context context, int mrk, String sym, int period, long curSec) throws Exception {
        ArrayList<GenTxn> list = new ArrayList<>();

        // Initialize the Amazon Cognito credentials provider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                "YOUR_COGNITO_IDENTITY_POOL_ID", // 자격 증명 풀 ID
                Regions.AP_NORTHEAST_2// 리전
        );

        AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
        ddbClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));
        DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);

        //////////////////////////////// Time //////////////////////////////////////////
        AWSRTW1 coinData = mapper.load(AWSRTW1.class, G.getEXNick(mrk,sym),sym);
        //one load data ~ t,p,v
        byte[] bytes1 = Base64.decode(coinData.getDataT());
        // A missing row leaves coinData null, so the getDataT call above throws before any
        // decoding.
        Inflater inflater1 = new Inflater();
        inflater1.setInput(bytes1, 0, bytes1.length);
        byte[] result1 = new byte[8192];
        int l1 = inflater1.inflate(result1);
        inflater1.end();
        String str1 = new String(result1, 0, l1, "US-ASCII");
        String[] TIms = str1.split(",");

        // The same buffer variables are reused for p and then for v. Each Inflater is ended before
        // the next one is created, and each result is capped at 8192 bytes as before.
        bytes1 = Base64.decode(coinData.getDataP());
        inflater1 = new Inflater();
        inflater1.setInput(bytes1, 0, bytes1.length);
        result1 = new byte[8192];
        l1 = inflater1.inflate(result1);
        inflater1.end();
        str1 = new String(result1, 0, l1, "US-ASCII");
        String[] PIms = str1.split(",");

        bytes1 = Base64.decode(coinData.getDataV());
        inflater1 = new Inflater();
        inflater1.setInput(bytes1, 0, bytes1.length);
        result1 = new byte[8192];
        l1 = inflater1.inflate(result1);
        inflater1.end();
        str1 = new String(result1, 0, l1, "US-ASCII");
        String[] VIms = str1.split(",");

        ///////////////////////////////////////////// Time Part ///////////////////////////////////////////////////////


        int i = 0;
        int offset = 0;
        long l = 0;
        double dV = 0;
        // Each branch adds up volumes from the finer blocks. Going from coarse to fine, it takes l
        // = (curSec % larger) / smaller and adds the first l entries of the smaller period's
        // block. Example for CHART_15M, when each period is a whole multiple of the next: if
        // curSec % CHART_15M is 2*CHART_5M + 3*CHART_1M, then dV = VIms[50] + VIms[51] + VIms[0] +
        // VIms[1] + VIms[2].
        if (period == G.CHART_1D)
        {
            // Counts whole hours into the current day. The 1D branch starts at the 1H block
            // (offset 200) and never reads the 4H block.
            l = (curSec % G.CHART_1D) / G.CHART_1H;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i+200]);

            }
            l = (curSec % G.CHART_1H) / G.CHART_30M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i+150]);
            }

            l = (curSec % G.CHART_30M) / G.CHART_15M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i+100]);

            }
            l = (curSec % G.CHART_15M) / G.CHART_5M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i+50]);
            }

            l = (curSec % G.CHART_5M) / G.CHART_1M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i]);
            }
            // The candles themselves then come from the 1D block, entries 250 to 299.
            offset = 250;
        }
        else if (period == G.CHART_4H)
        {
            // Same steps as the 1D branch, but the hour count is taken within the current 4H span.
            l = (curSec % G.CHART_4H) / G.CHART_1H;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i+200]);
            }
            l = (curSec % G.CHART_1H) / G.CHART_30M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i+150]);
            }

            l = (curSec % G.CHART_30M) / G.CHART_15M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i+100]);
            }
            l = (curSec % G.CHART_15M) / G.CHART_5M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i+50]);
            }
            l = (curSec % G.CHART_5M) / G.CHART_1M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i]);
            }
            offset = 300;
        }
        else if (period == G.CHART_1H)
        {
            l = (curSec % G.CHART_1H) / G.CHART_30M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i+150]);
            }
            l = (curSec % G.CHART_30M) / G.CHART_15M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i+100]);
            }
            l = (curSec % G.CHART_15M) / G.CHART_5M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i+50]);
            }
            l = (curSec % G.CHART_5M) / G.CHART_1M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i]);
            }
            offset = 200;
        }

        else if (period == G.CHART_30M)
        {
            l = (curSec % G.CHART_30M) / G.CHART_15M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i+100]);
            }
            l = (curSec % G.CHART_15M) / G.CHART_5M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i+50]);
            }
            l = (curSec % G.CHART_5M) / G.CHART_1M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i]);
            }
            offset = 150;
        }
        else if (period == G.CHART_15M)
        {
            l = (curSec % G.CHART_15M) / G.CHART_5M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i+50]);
            }
            l = (curSec % G.CHART_5M) / G.CHART_1M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i]);
            }
            offset = 100;
        }
        else if (period == G.CHART_5M)
        {
            //시간변환은 List에 보이는 만큼만
            l = (curSec % G.CHART_5M) / G.CHART_1M;
            for (i = 0; i < l; i++)
            {
                dV += Double.parseDouble(VIms[i]);
            }
            offset = 50;
        }

        //final part
        //first
        list.add(new GenTxn((long)Double.parseDouble(TIms[0]), 0.0, dV));
        // With the entry added just above (TIms[0], 0.0, dV), the list holds 51 entries. For
        // CHART_1M or any unmatched period, dV stays 0 and the candles come from offset 0.
        for(int j=0; j<MAX_CNT; j++){
            // Needs at least offset+50 entries in each of TIms, PIms and VIms, or an
            // ArrayIndexOutOfBoundsException is thrown.
            list.add(new GenTxn((long)Double.parseDouble(TIms[j+offset]),Double.parseDouble(PIms[j+offset]),Double.parseDouble(VIms[j+offset])));
        }

        return list;
    }


}
