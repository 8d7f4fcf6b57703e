/*
 * Wraps an AzureSearchImageResult, kept only in inneResult, beside a Bitmap field that starts null
 * for callers to fill.
 */
package com.cydeto.Utils;

import android.graphics.Bitmap;

import net.billylieurance.azuresearch.AzureSearchImageResult;

public class CydetoAzureSearchImageResult extends AzureSearchImageResult{
    public Bitmap bitmap = null;

    public AzureSearchImageResult inneResult = null;

    public CydetoAzureSearchImageResult(AzureSearchImageResult res){
        inneResult = res;
    }

}
