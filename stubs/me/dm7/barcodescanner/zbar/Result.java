/*
 * Stand-in for the barcode scanner library's Result (the camera and native decoder are a device
 * that can't be had here): the decoded contents of one scan.
 */
package me.dm7.barcodescanner.zbar;

public class Result {
    private String contents;

    public Result(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
