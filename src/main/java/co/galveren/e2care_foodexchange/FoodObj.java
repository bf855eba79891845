/*
 * Holds a catalogue food, or a group or category row, filled field by field from the database.
 * Only id, quantity, isDisabled and gramUnit are ints. Every other value, including each nutrient,
 * is kept as text, so callers parse it before any arithmetic.
 */
package co.galveren.e2care_foodexchange;

/**
 * One food of the local catalogue (app_fb_foods), or a food group or category row. Nutrient values
 * are kept as the text read from the database. An unset object has id 0 and null Strings, except
 * getDisplayUnit, which gives "" in place of null.
 */
public class FoodObj {
    /**
     * These start at 0. isDisabled is an int, so callers compare it with a number instead of
     * testing a boolean.
     */
    private int id, quantity, isDisabled, gramUnit;
    /**
     * Includes three photo paths. FoodAdapter passes fileSearch to CameraObj.displayPhoto along
     * with a bundled search/<id>.jpg asset to use when that file is not on disk.
     */
    private String name, groupIcon, fileName, fileSearch, fileBookmark, ratio, carbohydrate, saccharide;
    /**
     * Nutrient and unit values as text, for example a carbohydrate of "10.00". A field that was
     * never set stays null, so a parse needs a null check first.
     */
    private String sugar, dietaryFiber, fat, calorie, displayUnit, unit, reference;
    /**
     * Group and category are also held as text, in the same way as the nutrients.
     */
    private String group, category, gram, protein, saturatedFat, transFat, cholesterol, calcium, copper;
    /**
     * srConfirmed is text like the other non-int fields.
     */
    private String iron, magnesium, manganse, phosphorus, potassium, sodium, zinc, vitaminC, srConfirmed;

    public FoodObj() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getIsDisabled() {
        return isDisabled;
    }

    public void setIsDisabled(int isDisabled) {
        this.isDisabled = isDisabled;
    }

    public void setGramUnit(int gramUnit) {
        this.gramUnit = gramUnit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupIcon() {
        return groupIcon;
    }

    public void setGroupIcon(String groupIcon) {
        this.groupIcon = groupIcon;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSearch() {
        return fileSearch;
    }

    public void setFileSearch(String fileSearch) {
        this.fileSearch = fileSearch;
    }

    public String getFileBookmark() {
        return fileBookmark;
    }

    public void setFileBookmark(String fileBookmark) {
        this.fileBookmark = fileBookmark;
    }

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public String getCarbohydrate() {
        return carbohydrate;
    }

    public void setCarbohydrate(String carbohydrate) {
        this.carbohydrate = carbohydrate;
    }

    public String getSaccharide() {
        return saccharide;
    }

    public void setSaccharide(String saccharide) {
        this.saccharide = saccharide;
    }

    public String getSugar() {
        return sugar;
    }

    public void setSugar(String sugar) {
        this.sugar = sugar;
    }

    public String getDietaryFiber() {
        return dietaryFiber;
    }

    public void setDietaryFiber(String dietaryFiber) {
        this.dietaryFiber = dietaryFiber;
    }

    public String getFat() {
        return fat;
    }

    public void setFat(String fat) {
        this.fat = fat;
    }

    public String getCalorie() {
        return calorie;
    }

    public void setCalorie(String calorie) {
        this.calorie = calorie;
    }

    /**
     * Never returns null. An unset unit reads as "", so "2" + getDisplayUnit() gives "2" and not
     * "2null".
     */
    public String getDisplayUnit() {
        return displayUnit == null ? "" : displayUnit;
    }

    /**
     * Accepts null; the getter turns it into "".
     */
    public void setDisplayUnit(String displayUnit) {
        this.displayUnit = displayUnit;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setGram(String gram) {
        this.gram = gram;
    }

    public void setProtein(String protein) {
        this.protein = protein;
    }

    public void setSaturatedFat(String saturatedFat) {
        this.saturatedFat = saturatedFat;
    }

    public void setTransFat(String transFat) {
        this.transFat = transFat;
    }

    public void setCholesterol(String cholesterol) {
        this.cholesterol = cholesterol;
    }

    public void setCalcium(String calcium) {
        this.calcium = calcium;
    }

    public void setCopper(String copper) {
        this.copper = copper;
    }

    public void setIron(String iron) {
        this.iron = iron;
    }

    public void setMagnesium(String magnesium) {
        this.magnesium = magnesium;
    }

    public void setManganse(String manganse) {
        this.manganse = manganse;
    }

    public void setPhosphorus(String phosphorus) {
        this.phosphorus = phosphorus;
    }

    public void setPotassium(String potassium) {
        this.potassium = potassium;
    }

    public void setSodium(String sodium) {
        this.sodium = sodium;
    }

    public void setZinc(String zinc) {
        this.zinc = zinc;
    }

    public void setVitaminC(String vitaminC) {
        this.vitaminC = vitaminC;
    }

    public void setSrConfirmed(String srConfirmed) {
        this.srConfirmed = srConfirmed;
    }
}
