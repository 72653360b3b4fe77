package me.welretor.api.model.v2.channels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The content of a chat message. Sent messages name it "body", answers "Body"; both are read.
 */
public class Data implements Serializable {

    @SerializedName(value = "Body", alternate = {"body"})
    private String body;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "Data{body='" + body + "'}";
    }
}
