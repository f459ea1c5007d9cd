/*
 * Maps one row of the DynamoDB table "TST" through the mobile mapper. Attribute "m" is the hash
 * key held in ex and "c" is the range key held in coin. Attribute "v" holds the encoded payload
 * through getData and setData. The mapper goes by each getter's annotated attribute name, not by
 * the field names.
 */
package com.valvinor.aws;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "TST")
public class AWSRTW {

    private String coin;
    private String ex;
    private String val;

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

    @DynamoDBAttribute(attributeName = "v")
    public String getData() {
        return val;
    }

    public void setData(String _val) {
        this.val = _val;
    }

}
