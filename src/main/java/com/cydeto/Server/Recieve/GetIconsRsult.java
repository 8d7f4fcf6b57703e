package com.cydeto.Server.Recieve;

import java.util.ArrayList;

/**
 * Result is a Constant.ResultStatus key; ErrorMessage explains any other value.
 */
public class GetIconsRsult {
    public int Result;
    public String ErrorMessage;
    public ArrayList<IconsGiver> IconsGaveByUser;
}
