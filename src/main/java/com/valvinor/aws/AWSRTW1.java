/*
 * Maps a row of the same "TST" table as AWSRTW, with the same "m" hash key and "c" range key.
 * Instead of one payload attribute, it carries three encoded series as "t", "p" and "v".
 * AWSUtil.getAWSListv loads one of these rows and decodes all three from it.
 */
package com.valvinor.aws;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "TST")
public class AWSRTW1 {

    private String coin;
    private String ex;
    private String t;
    private String p;
    private String v;

    @DynamoDBHashKey(attributeName = "m")
    public String getEx() {
        return ex;
    }

    public void setEx(String ex) {
        this.ex = ex;
    }

    @DynamoDBRangeKey(attributeName = "c")
    public String getCoin() {
        return coin;
    }

    public void setCoin(String coin) {
        this.coin = coin;
    }

    /**
     * The getters are named getDataT, getDataP and getDataV, but the stored names come from the
     * annotations. Renaming a getter leaves the table attribute unchanged.
     */
    @DynamoDBAttribute(attributeName = "t")
    public String getDataT() {
        return t;
    }
    public void setDataT(String _t) {
        this.t = _t;
    }

    @DynamoDBAttribute(attributeName = "p")
    public String getDataP() {
        return p;
    }
    public void setDataP(String _p) {
        this.p = _p;
    }

    @DynamoDBAttribute(attributeName = "v")
    public String getDataV() {
        return v;
    }
    public void setDataV(String _v) {
        this.v = _v;
    }
}
