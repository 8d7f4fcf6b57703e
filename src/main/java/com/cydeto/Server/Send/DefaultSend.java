/*
 * Request naming a Cydeto; CydetoStatus is sent as 0 unless set.
 */
package com.cydeto.Server.Send;

public class DefaultSend extends BasicSend
{
    public String CydetoID;
    public int CydetoStatus = 0;
}
