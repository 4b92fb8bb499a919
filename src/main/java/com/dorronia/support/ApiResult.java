/*
 * Holds a call's outcome, fixed at construction: the integer status becomes a flag, 0 meaning
 * success and any other value failure, alongside a permission name and two messages.
 */
package com.dorronia.support;

public class ApiResult {
    private boolean success;
    private String permission;
    private String message;
    private String deniedMessage;

    public ApiResult(int success, String permission, String message, String deniedMessage){
        this.success = success == 0;
        this.permission = permission;
        this.message = message;
        this.deniedMessage = deniedMessage;
    }
    public boolean isSuccess(){return this.success;}
    public String getMessage(){return this.message;}
    /**
     * Returns the message shown when the permission stays denied.
     */
    public String getDeniedMessage(){return this.deniedMessage;}
}
