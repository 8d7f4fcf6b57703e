package com.cydeto.Server.Recieve.Cydeto;

import com.cydeto.Server.Recieve.DefaultResult;

public class SendCydetoResponse extends DefaultResult {
    /**
     * The created Cydeto; the other result fields come from DefaultResult.
     */
    public CydetoServerBase NewCydeto;
}
