/*
 * Holds a finger count and a byte timeout for callers to read and set, with no checks on either
 * value.
 */
package com.evdetra.api;

public class FpsConfig {

    int noOfFinger;
    byte timeOut;

    /**
     * Leaves both fields at 0 until the setters run.
     */
    public FpsConfig (){

    }

    public FpsConfig (int iNoOfFinger,byte byTimeOut){

        this.noOfFinger=iNoOfFinger;
        this.timeOut=byTimeOut;
    }
    public int getNoOfFinger() {
        return noOfFinger;
    }
    public byte getTimeOut() {
        return timeOut;
    }
    public void setNoOfFinger(int iNoOfFinger) {
        this.noOfFinger = iNoOfFinger;
    }

    public void setTimeOut(byte byTimeOut) {
        this.timeOut = byTimeOut;
    }

}
