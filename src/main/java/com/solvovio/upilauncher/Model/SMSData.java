package com.solvovio.upilauncher.Model;

/**
 * One inbox SMS that holds a UPI pay link, as MainActivity lists it.
 */
public class SMSData {

    //Inbox _id, kept in seenIdList once the SMS is marked done
    private String id;
    //Sender address
    private String number;
    private String body;
    //"hh:mm a" for today, otherwise "MMM dd"
    private String time;
    private boolean seen;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean getSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}
