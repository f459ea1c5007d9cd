// Stand-in for the DynamoDB mapper, over the served AWS client: not the service's own code.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the DynamoDB mapper's annotation (the mapper library is not served): names the item attribute of a getter. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DynamoDBRangeKey {
    String attributeName() default "";
}
