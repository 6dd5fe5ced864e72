/*
 * Base for models whose string getters map the value "false" to empty text.
 */
package es.cylevel.odoocrm.models;

public class BaseModel {

    String getFalseString(String string){
        // A null argument throws NullPointerException here.
        if (string.equals("false")){
            return "";
        }else{
            return string;
        }
    }

}
