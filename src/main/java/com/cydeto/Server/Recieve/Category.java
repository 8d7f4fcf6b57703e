/*
 * Reply wrapper holding the list of categories the server returns.
 */
package com.cydeto.Server.Recieve;

import com.cydeto.Server.Recieve.Cydeto.Category_;

import java.util.ArrayList;

public class Category {
    public ArrayList<Category_> Categories;
}
