/*
 * Holds shared static category data: a JSON array of twelve category records, a current-category
 * name, and two twelve-entry arrays of color strings and category names. None of these fields is
 * final, so any class can reassign them and every reader in the process sees the new value.
 */
package com.cydeto.Utils;

public class CategoryUtil {
	/**
	 * Twelve entries with blank image URLs. Only food, fashion and sport start with IsSelected
	 * true.
	 */
	public static String categoryJson = "[{\"IsSelected\":true, \"CategoryID\":\"000000000000000000000000\", \"Description\":\"food\", \"NumberOfAppearances\":0, \"TotalFollowers\":0, \"CoverImageUrl\":\"\", \"IconImageUrl\":\"\", \"Color\":\"#8d35a1\", \"HashTags\":null, \"IsPublicCategory\":false},"
			+ "{\"IsSelected\":true, \"CategoryID\":\"000000000000000000000000\", \"Description\":\"fashion\", \"NumberOfAppearances\":0, \"TotalFollowers\":0, \"CoverImageUrl\":\"\", \"IconImageUrl\":\"\", \"Color\":\"#25aae1\", \"HashTags\":null, \"IsPublicCategory\":false},"
			+ "{\"IsSelected\":true, \"CategoryID\":\"000000000000000000000000\", \"Description\":\"sport\", \"NumberOfAppearances\":0, \"TotalFollowers\":0, \"CoverImageUrl\":\"\", \"IconImageUrl\":\"\", \"Color\":\"#25aae1\", \"HashTags\":null, \"IsPublicCategory\":false},"
			+ "{\"IsSelected\":false, \"CategoryID\":\"000000000000000000000000\", \"Description\":\"news\", \"NumberOfAppearances\":0, \"TotalFollowers\":0, \"CoverImageUrl\":\"\", \"IconImageUrl\":\"\", \"Color\":\"#25aae1\", \"HashTags\":null, \"IsPublicCategory\":false},"
			+ "{\"IsSelected\":false, \"CategoryID\":\"000000000000000000000000\", \"Description\":\"design\", \"NumberOfAppearances\":0, \"TotalFollowers\":0, \"CoverImageUrl\":\"\", \"IconImageUrl\":\"\", \"Color\":\"#25aae1\", \"HashTags\":null, \"IsPublicCategory\":false},"
			+ "{\"IsSelected\":false, \"CategoryID\":\"000000000000000000000000\", \"Description\":\"technology\", \"NumberOfAppearances\":0, \"TotalFollowers\":0, \"CoverImageUrl\":\"\", \"IconImageUrl\":\"\", \"Color\":\"#25aae1\", \"HashTags\":null, \"IsPublicCategory\":false},"
			+ "{\"IsSelected\":false, \"CategoryID\":\"000000000000000000000000\", \"Description\":\"entertainment\", \"NumberOfAppearances\":0, \"TotalFollowers\":0, \"CoverImageUrl\":\"\", \"IconImageUrl\":\"\", \"Color\":\"#25aae1\", \"HashTags\":null, \"IsPublicCategory\":false},"
			+ "{\"IsSelected\":false, \"CategoryID\":\"000000000000000000000000\", \"Description\":\"fitness\", \"NumberOfAppearances\":0, \"TotalFollowers\":0, \"CoverImageUrl\":\"\", \"IconImageUrl\":\"\", \"Color\":\"#25aae1\", \"HashTags\":null, \"IsPublicCategory\":false},"
			+ "{\"IsSelected\":false, \"CategoryID\":\"000000000000000000000000\", \"Description\":\"art\", \"NumberOfAppearances\":0, \"TotalFollowers\":0, \"CoverImageUrl\":\"\", \"IconImageUrl\":\"\", \"Color\":\"#25aae1\", \"HashTags\":null, \"IsPublicCategory\":false},"
			+ "{\"IsSelected\":false, \"CategoryID\":\"000000000000000000000000\", \"Description\":\"travel\", \"NumberOfAppearances\":0, \"TotalFollowers\":0, \"CoverImageUrl\":\"\", \"IconImageUrl\":\"\", \"Color\":\"#25aae1\", \"HashTags\":null, \"IsPublicCategory\":false},"
			+ "{\"IsSelected\":false, \"CategoryID\":\"000000000000000000000000\", \"Description\":\"pets\", \"NumberOfAppearances\":0, \"TotalFollowers\":0, \"CoverImageUrl\":\"\", \"IconImageUrl\":\"\", \"Color\":\"#25aae1\", \"HashTags\":null, \"IsPublicCategory\":false},"
			+ "{\"IsSelected\":false, \"CategoryID\":\"000000000000000000000000\", \"Description\":\"lifestyle\", \"NumberOfAppearances\":0, \"TotalFollowers\":0, \"CoverImageUrl\":\"\", \"IconImageUrl\":\"\", \"Color\":\"#25aae1\", \"HashTags\":null, \"IsPublicCategory\":false}]";
	/**
	 * Starts as "Explore", which is not among the names in categories or the JSON descriptions, so
	 * comparing it against those lists finds no match until it is reassigned. Because the field is
	 * static and non-final, it holds one value for the whole process.
	 */
	public static String currentCategory = "Explore";
	/**
	 * Twelve hex color strings, the same count as categories. If the two arrays are read by a
	 * shared index, adding or removing an entry in one needs the matching change in the other.
	 */
	public static String[] colors = { "#ff686b", "#a864a8", "#84dcc6",
			"#91c5ec", "#ffcc73", "#1481ae", "#00a896", "#f5989d", "#f26da2",
			"#892954", "#c7518a", "#028090" };
	/**
	 * These are capitalized names in a different order from the JSON, whose Description values are
	 * lowercase ("News" here against "news" there). Any match between the two must therefore
	 * ignore case and cannot rely on position.
	 */
	public static String[] categories = { "News", "Fashion", "Food", "Design",
			"Technology", "Sport", "Entertainment", "Fitness", "Art",
			"Travel", "Lifestyle", "Pets" };
}
