package com.dorronia.support;

public class ApiResult {
    private boolean success;
    private String title;
    private String message;
    private String offers;

    /**
     * A success code of 0 means success; any other value means failure.
     */
    public ApiResult(int success, String title, String message, String offers){
        this.success = (success == 0) ? true : false;
        this.title = title;
        this.message = message;
        this.offers = offers;
    }
    public boolean isSuccess(){return this.success;}
    public String getMessage(){return this.message;}
    /**
     * Returns the offers value.
     */
    public String getUrl(){return this.offers;}
}
