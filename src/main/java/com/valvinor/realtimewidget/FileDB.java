/*
 * Stores app data in the app's private internal files directory using Java object serialization:
 * each save method writes one object to a named file, replacing what was there, and the matching
 * get method reads that object back. Callers reach the one shared instance through getInstance,
 * which keeps the first Context it is given. Save and get calls must use the same file name and
 * the same stored type. Every method that touches a file catches any Exception and passes it to
 * U.print. The get methods then return a freshly constructed default object instead of throwing.
 */
package com.valvinor.realtimewidget;

import android.content.Context;

import com.valvinor.exchanges.ChartData;
import com.valvinor.exchanges.GenTxn;
import com.valvinor.global.U;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class FileDB {

    /**
     * Created by the first getInstance call and never replaced. Being static, it keeps the
     * instance and its Context reachable for the rest of the process.
     */
    private static FileDB ourInstance = null;
    /**
     * Fixed file name shared by saveRate and getRate, so only one RateDate is stored at a time.
     */
    static final String _rate_db_ =  "_rate_db_f_";
    /**
     * Context used for openFileOutput, openFileInput and getFilesDir. It is set once in the
     * constructor and never changed.
     */
    Context mCT;
    /**
     * Fixed file name shared by saveCCList and getCCList, so each save replaces the whole stored
     * CCCoin list.
     */
    private static String ccfname = "__cclist__";

    /**
     * Private, so instances come only from getInstance.
     */
    private FileDB(Context ct) {
        mCT = ct;
    }

    /**
     * Serializes the whole list into fileName, replacing any earlier contents. It holds this
     * instance's lock, the same lock used by getList, getChart and the other synchronized methods,
     * so a read of the same file through them cannot interleave with this write. GenTxn elements
     * must be Serializable, or writeObject throws and the failure is only printed.
     */
    public synchronized void saveList(String fileName, ArrayList<GenTxn> list)
    {
        try{
            // Opening in private mode creates the file if absent. A name containing a path
            // separator makes openFileOutput throw, which ends in the catch below.
            FileOutputStream fob = mCT.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                // Truncation happens before anything is written. If the write then fails, the file
                // is left empty or partial, and getList treats it as unreadable and returns an
                // empty list.
                fob.getChannel().truncate(0);
                ObjectOutputStream os = new ObjectOutputStream(fob);
                os.writeObject(list);
                // Closing the object stream flushes its buffered bytes to the file; without it the
                // serialized data could be incomplete.
                os.close();
            } finally {
                // Runs even when serialization throws, so the file descriptor is always released.
                // After the normal close above, this second close does nothing.
                fob.close();
            }
            // Reached only after a successful write and close.
            U.print("---------------------------------------------FILE:" + mCT.getFilesDir() + "/" + fileName);
        }
        catch (Exception ex)
        {
            // Any failure ends here, including NotSerializableException and IOException. The
            // caller gets no signal that the save did not happen.
            U.print(ex.toString());
        }
    }

    /**
     * Returns the list stored in fileName. It returns a new empty list when the file is missing,
     * empty, corrupt or holds an object that is not an ArrayList. The cast is unchecked, so
     * element types are only checked later, when elements are used. It takes the same lock as
     * saveList.
     */
    public synchronized ArrayList<GenTxn> getList(String fileName)
    {

        // Default result, kept whenever any step below fails before the assignment.
        ArrayList<GenTxn> list = new ArrayList<>();

        try{
            // Checks the same directory that openFileInput reads from. A missing file therefore
            // takes the quiet branch instead of raising FileNotFoundException.
            boolean fileExist = (new File(mCT.getFilesDir() + "/" + fileName)).exists();
            if( fileExist){
                FileInputStream fis = mCT.openFileInput(fileName);
                try {
                    // The constructor reads the stream header. An empty file left by a failed save
                    // throws EOFException here, and the empty default is returned.
                    ObjectInputStream is = new ObjectInputStream(fis);
                    // If the stored object is not an ArrayList, the ClassCastException skips this
                    // assignment and list stays empty.
                    list = (ArrayList<GenTxn>) is.readObject();
                    is.close();
                } finally {
                    fis.close();
                }
                U.print("BTMChart File Exist:" + mCT.getFilesDir() + "/" + fileName);
            }else {
                U.print("BTMChart File not Exist:" + mCT.getFilesDir() + "/" + fileName);
            }

        }
        catch (Exception ex){
            U.print(ex.toString());
        }
        return list;
    }

    /**
     * Same write sequence as saveList, always to the fixed ccfname file, under the same instance
     * lock.
     */
    public synchronized void saveCCList(ArrayList<CCCoin> list)
    {
        try{
            FileOutputStream fob = mCT.openFileOutput(ccfname, Context.MODE_PRIVATE);
            try {
                fob.getChannel().truncate(0);
                ObjectOutputStream os = new ObjectOutputStream(fob);
                os.writeObject(list);
                os.close();
            } finally {
                fob.close();
            }


            U.print("CC FILE Save:" + mCT.getFilesDir() + "/" + ccfname);

        }
        catch (Exception ex)
        {
            U.print(ex.toString());
        }
    }

    /**
     * Reads back what saveCCList wrote. It returns an empty list when the file is missing or
     * unreadable, and the two cases are printed differently.
     */
    public synchronized ArrayList<CCCoin> getCCList()
    {

        ArrayList<CCCoin> list = new ArrayList<>();

        try{
            boolean fileExist = (new File(mCT.getFilesDir() + "/" + ccfname)).exists();
            if(fileExist){
                FileInputStream fis = mCT.openFileInput(ccfname);
                try {
                    ObjectInputStream is = new ObjectInputStream(fis);
                    // An unchecked cast, like the one in getList.
                    list = (ArrayList<CCCoin>) is.readObject();
                    is.close();
                } finally {
                    fis.close();
                }

                U.print("CC File Exist :" + mCT.getFilesDir() + "/" + ccfname);
            }else {
                U.print("CC File not Exist:" + mCT.getFilesDir() + "/" + ccfname);
            }

        }
        catch (Exception ex){
            U.print(ex.toString());
        }
        return list;
    }

    /**
     * Prints one line per element through U.print: the index, the formatted time, the price and
     * the volume. It reads no file and takes no lock, and an empty list prints nothing.
     */
    public void printList(ArrayList<GenTxn> list)
    {
        for(int i = 0 ; i < list.size(); i++)
        {
            // The 1000L factor forces long arithmetic. An int mTime of 3,000,000 gives
            // 3,000,000,000 here rather than overflowing an int.
            U.print("ALL LIST:" + i + " tgt:" + U.timeToString(list.get(i).mTime * 1000L) + " p:" + list.get(i).mPrice + " v:" + list.get(i).mVol);
        }
    }

    /**
     * Writes one ChartData object to fileName with the same truncate-then-serialize sequence.
     * Unlike saveList, it prints nothing on success.
     */
    public synchronized void saveChart(String fileName, ChartData tChartData)
    {
        try{
            FileOutputStream fob = mCT.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fob.getChannel().truncate(0);
                ObjectOutputStream os = new ObjectOutputStream(fob);
                os.writeObject(tChartData);
                os.close();
            } finally {
                fob.close();
            }
        }
        catch (Exception ex){
            U.print(ex.toString());

        }
    }

    /**
     * Returns the stored ChartData. It returns new ChartData(0L) when the file is missing or any
     * read step fails. A missing file is silent here, and only failures are printed.
     */
    public synchronized ChartData getChart(String fileName)
    {
        ChartData tChartData = new ChartData(0L);
        try{

            boolean fileExist = (new File(mCT.getFilesDir() + "/" + fileName)).exists();
            if( fileExist){
                FileInputStream fis = mCT.openFileInput(fileName);
                try {
                    ObjectInputStream is = new ObjectInputStream(fis);
                    tChartData  = (ChartData) is.readObject();
                    is.close();
                } finally {
                    fis.close();
                }

            }
        }
        catch (Exception ex){

            // Passes a tag and the exception object to the two-argument U.print, not the
            // exception's string form.
            U.print("ChartData",ex);
        }


        return tChartData;
    }

    /**
     * Serializes a TickCache to fileName. The seven saveTicker methods have identical bodies, so
     * only the file name passed in decides where the data goes. None of them is declared
     * synchronized, so they do not take the instance lock used by saveList and getChart.
     */
    public void saveTickerBF(String fileName, TickCache cache)
    {
        try{
            FileOutputStream fob = mCT.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fob.getChannel().truncate(0);
                ObjectOutputStream os = new ObjectOutputStream(fob);
                os.writeObject(cache);
                os.close();
            } finally {
                fob.close();
            }
            U.print("TickCache:" + mCT.getFilesDir() + "/" + fileName);

        }
        catch (Exception ex){
            U.print(ex.toString());

        }
    }

    /**
     * Returns the TickCache stored in fileName, or one built by its no-argument constructor when
     * the file is missing or unreadable. Any of the getTicker methods can read a file written by
     * any saveTicker method, because all of them use the same format.
     */
    public TickCache getTickerBF(String fileName)
    {
        TickCache tickCache = new TickCache();
        try{

            boolean fileExist = (new File(mCT.getFilesDir() + "/" + fileName)).exists();
            if(fileExist){
                FileInputStream fis = mCT.openFileInput(fileName);
                try {
                    ObjectInputStream is = new ObjectInputStream(fis);
                    // A ClassCastException here keeps the default built above.
                    tickCache  = (TickCache) is.readObject();
                    is.close();
                } finally {
                    fis.close();
                }

                U.print("TickCache Exist:" + mCT.getFilesDir() + "/" + fileName);
            }else {

                U.print("ChartData not Exist:" + mCT.getFilesDir() + "/" + fileName);
            }
        }
        catch (Exception ex){
            U.print("ChartData", ex);
        }


        return tickCache;
    }

    /**
     * Same behaviour as saveTickerBF; only the method name differs.
     */
    public void saveTickerBTH(String fileName, TickCache cache)
    {
        try{
            FileOutputStream fob = mCT.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fob.getChannel().truncate(0);
                ObjectOutputStream os = new ObjectOutputStream(fob);
                os.writeObject(cache);
                os.close();
            } finally {
                fob.close();
            }
            U.print("TickCache:" + mCT.getFilesDir() + "/" + fileName);
        }
        catch (Exception ex){
            U.print(ex.toString());

        }
    }

    /**
     * Same behaviour as getTickerBF, including the default TickCache on a missing or unreadable
     * file.
     */
    public TickCache getTickerBTH(String fileName)
    {

        TickCache tickCache = new TickCache();
        try{

            boolean fileExist = (new File(mCT.getFilesDir() + "/" + fileName)).exists();
            if( fileExist){
                FileInputStream fis = mCT.openFileInput(fileName);
                try {
                    ObjectInputStream is = new ObjectInputStream(fis);
                    tickCache  = (TickCache) is.readObject();
                    is.close();
                } finally {
                    fis.close();
                }
                U.print("TickCache Exist:" + mCT.getFilesDir() + "/" + fileName);
            }else {

                U.print("ChartData not Exist:" + mCT.getFilesDir() + "/" + fileName);
            }
        }
        catch (Exception ex){
            U.print("ChartData", ex);
        }


        return tickCache;
    }

    /**
     * Same behaviour as saveTickerBF.
     */
    public void saveTickerBTX(String fileName, TickCache cache)
    {
        try{
            FileOutputStream fob = mCT.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fob.getChannel().truncate(0);
                ObjectOutputStream os = new ObjectOutputStream(fob);
                os.writeObject(cache);
                os.close();
            } finally {
                fob.close();
            }
            U.print("TickCache:" + mCT.getFilesDir() + "/" + fileName);
        }
        catch (Exception ex){
            U.print(ex.toString());

        }
    }

    /**
     * Same behaviour as getTickerBF.
     */
    public TickCache getTickerBTX(String fileName)
    {

        TickCache tickCache = new TickCache();
        try{

            boolean fileExist = (new File(mCT.getFilesDir() + "/" + fileName)).exists();
            if( fileExist){
                FileInputStream fis = mCT.openFileInput(fileName);
                try {
                    ObjectInputStream is = new ObjectInputStream(fis);
                    tickCache  = (TickCache) is.readObject();
                    is.close();
                } finally {
                    fis.close();
                }
                U.print("TickCache Exist:" + mCT.getFilesDir() + "/" + fileName);
            }else {
                U.print("ChartData not Exist:" + mCT.getFilesDir() + "/" + fileName);
            }
        }
        catch (Exception ex){
            U.print("ChartData", ex);
        }


        return tickCache;
    }

    /**
     * Same behaviour as saveTickerBF.
     */
    public void saveTickerBNC(String fileName, TickCache cache)
    {
        try{
            FileOutputStream fob = mCT.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fob.getChannel().truncate(0);
                ObjectOutputStream os = new ObjectOutputStream(fob);
                os.writeObject(cache);
                os.close();
            } finally {
                fob.close();
            }
            U.print("TickCache:" + mCT.getFilesDir() + "/" + fileName);
        }
        catch (Exception ex){
            U.print(ex.toString());

        }
    }

    /**
     * Same behaviour as getTickerBF.
     */
    public TickCache getTickerBNC(String fileName)
    {

        TickCache tickCache = new TickCache();
        try{

            boolean fileExist = (new File(mCT.getFilesDir() + "/" + fileName)).exists();
            if( fileExist){
                FileInputStream fis = mCT.openFileInput(fileName);
                try {
                    ObjectInputStream is = new ObjectInputStream(fis);
                    tickCache  = (TickCache) is.readObject();
                    is.close();
                } finally {
                    fis.close();
                }
                U.print("TickCache Exist:" + mCT.getFilesDir() + "/" + fileName);
            }else {
                U.print("ChartData not Exist:" + mCT.getFilesDir() + "/" + fileName);
            }
        }
        catch (Exception ex){
            U.print("ChartData", ex);
        }


        return tickCache;
    }

    /**
     * Same behaviour as saveTickerBF.
     */
    public void saveTickerOKX(String fileName, TickCache cache)
    {
        try{
            FileOutputStream fob = mCT.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fob.getChannel().truncate(0);
                ObjectOutputStream os = new ObjectOutputStream(fob);
                os.writeObject(cache);
                os.close();
            } finally {
                fob.close();
            }
            U.print("TickCache:" + mCT.getFilesDir() + "/" + fileName);
        }
        catch (Exception ex){
            U.print(ex.toString());

        }
    }

    /**
     * Same behaviour as getTickerBF.
     */
    public TickCache getTickerOKX(String fileName)
    {

        TickCache tickCache = new TickCache();
        try{

            boolean fileExist = (new File(mCT.getFilesDir() + "/" + fileName)).exists();
            if(fileExist){
                FileInputStream fis = mCT.openFileInput(fileName);
                try {
                    ObjectInputStream is = new ObjectInputStream(fis);
                    tickCache  = (TickCache) is.readObject();
                    is.close();
                } finally {
                    fis.close();
                }
                U.print("TickCache Exist:" + mCT.getFilesDir() + "/" + fileName);
            }
            else {
                U.print("ChartData not Exist:" + mCT.getFilesDir() + "/" + fileName);
            }
        }
        catch (Exception ex){
            U.print("ChartData", ex);
        }


        return tickCache;
    }
    /**
     * Same behaviour as saveTickerBF.
     */
    public void saveTickerUPT(String fileName, TickCache cache)
    {
        try{
            FileOutputStream fob = mCT.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fob.getChannel().truncate(0);
                ObjectOutputStream os = new ObjectOutputStream(fob);
                os.writeObject(cache);
                os.close();
            } finally {
                fob.close();
            }
            U.print("TickCache:" + mCT.getFilesDir() + "/" + fileName);
        }
        catch (Exception ex){
            U.print(ex.toString());

        }
    }

    /**
     * Same behaviour as getTickerBF.
     */
    public TickCache getTickerUPT(String fileName)
    {

        TickCache tickCache = new TickCache();
        try{

            boolean fileExist = (new File(mCT.getFilesDir() + "/" + fileName)).exists();
            if( fileExist){
                FileInputStream fis = mCT.openFileInput(fileName);
                try {
                    ObjectInputStream is = new ObjectInputStream(fis);
                    tickCache  = (TickCache) is.readObject();
                    is.close();
                } finally {
                    fis.close();
                }
                U.print("TickCache Exist:" + mCT.getFilesDir() + "/" + fileName);
            }else {
                U.print("ChartData not Exist:" + mCT.getFilesDir() + "/" + fileName);
            }
        }
        catch (Exception ex){
            U.print("ChartData", ex);
        }


        return tickCache;
    }

    /**
     * Same behaviour as saveTickerBF.
     */
    public void saveTickerHIT(String fileName, TickCache cache)
    {
        try{
            FileOutputStream fob = mCT.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fob.getChannel().truncate(0);
                ObjectOutputStream os = new ObjectOutputStream(fob);
                os.writeObject(cache);
                os.close();
            } finally {
                fob.close();
            }
            U.print("TickCache:" + mCT.getFilesDir() + "/" + fileName);
        }
        catch (Exception ex){
            U.print(ex.toString());

        }
    }

    /**
     * Same behaviour as getTickerBF.
     */
    public TickCache getTickerHIT(String fileName)
    {

        TickCache tickCache = new TickCache();
        try{

            boolean fileExist = (new File(mCT.getFilesDir() + "/" + fileName)).exists();
            if( fileExist){
                FileInputStream fis = mCT.openFileInput(fileName);
                try {
                    ObjectInputStream is = new ObjectInputStream(fis);
                    tickCache  = (TickCache) is.readObject();
                    is.close();
                } finally {
                    fis.close();
                }
                U.print("TickCache Exist:" + mCT.getFilesDir() + "/" + fileName);
            }else {
                U.print("ChartData not Exist:" + mCT.getFilesDir() + "/" + fileName);
            }
        }
        catch (Exception ex){
            U.print("ChartData", ex);
        }


        return tickCache;
    }

    /**
     * Same behaviour as saveTickerBF.
     */
    public void saveTickerPL(String fileName, TickCache cache)
    {
        try{
            FileOutputStream fob = mCT.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fob.getChannel().truncate(0);
                ObjectOutputStream os = new ObjectOutputStream(fob);
                os.writeObject(cache);
                os.close();
            } finally {
                fob.close();
            }
            U.print("TickCache:" + mCT.getFilesDir() + "/" + fileName);
        }
        catch (Exception ex){
            U.print(ex.toString());

        }
    }

    /**
     * Same behaviour as getTickerBF.
     */
    public TickCache getTickerPL(String fileName)
    {

        TickCache tickCache = new TickCache();
        try{

            boolean fileExist = (new File(mCT.getFilesDir() + "/" + fileName)).exists();
            if( fileExist){
                FileInputStream fis = mCT.openFileInput(fileName);
                try {
                    ObjectInputStream is = new ObjectInputStream(fis);
                    tickCache  = (TickCache) is.readObject();
                    is.close();
                } finally {
                    fis.close();
                }
                U.print("TickCache Exist:" + mCT.getFilesDir() + "/" + fileName);
            }else {
                U.print("ChartData not Exist:" + mCT.getFilesDir() + "/" + fileName);
            }
        }
        catch (Exception ex){
            U.print("ChartData", ex);
        }


        return tickCache;
    }

    /**
     * Writes the single RateDate to the fixed _rate_db_ file, replacing the previous one. It is
     * not declared synchronized. A RateDate that is not Serializable leaves the file empty,
     * because truncation has already happened.
     */
    public void saveRate(RateDate cache)
    {
        try{
            FileOutputStream fob = mCT.openFileOutput(_rate_db_, Context.MODE_PRIVATE);
            try {
                // Clears old contents first, so a shorter new object leaves no leftover bytes from
                // the previous one.
                fob.getChannel().truncate(0);
                ObjectOutputStream os = new ObjectOutputStream(fob);
                os.writeObject(cache);
                os.close();
            } finally {
                fob.close();
            }
            U.print("RateDate:" + mCT.getFilesDir() + "/" + _rate_db_);
        }
        catch (Exception ex){
            U.print(ex.toString());
        }
    }

    /**
     * Reads back what saveRate wrote. It returns a RateDate from the no-argument constructor when
     * the file is missing, empty or holds another type.
     */
    public RateDate getRate()
    {
        RateDate cache = new RateDate();
        try{
            boolean fileExist = (new File(mCT.getFilesDir() + "/" + _rate_db_)).exists();
            if(fileExist){
                FileInputStream fis = mCT.openFileInput(_rate_db_);
                try {
                    ObjectInputStream is = new ObjectInputStream(fis);
                    cache  = (RateDate) is.readObject();
                    is.close();
                } finally {
                    fis.close();
                }
                U.print("TickCache Exist:" + mCT.getFilesDir() + "/" + _rate_db_);
            }
            else {
                U.print("ChartData not Exist:" + mCT.getFilesDir() + "/" + _rate_db_);
            }
        }
        catch (Exception ex){
            U.print("ChartData", ex);
        }
        return cache;
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards. Contexts
     * passed in later calls are ignored, so whichever Context arrives first stays held by the
     * static field.
     */
    public static FileDB getInstance(Context context) {
        if( ourInstance == null)
            ourInstance = new FileDB(context);

        return ourInstance;
    }
}
