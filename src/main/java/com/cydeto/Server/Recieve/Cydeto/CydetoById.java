package com.cydeto.Server.Recieve.Cydeto;

import com.cydeto.Server.Recieve.DefaultEnumResult;

public class CydetoById extends DefaultEnumResult {

    /**
     * Base fields only; wrap it in Cydeto to get bitmaps and selection state.
     */
    public CydetoServerBase Cydeto;
}
