/*
 * Holds one intake entry: ids, login, dates, chosen flag and quantity string, plus a FoodObj that
 * CarbonAdapter displays and overwrites with recalculated nutrients.
 */
package co.galveren.e2care_foodexchange;

public class CarbonObj {
	private int id;
	private String loginID;
	private String intakeDate;
	private int foodId;
	private int chosen;
	private String quant;
	private String createDate;
	private String updateDate;
	
	/**
	 * Starts as an empty FoodObj, so getFoodObj returns null only after setFoodObj(null).
	 */
	private FoodObj foodObj = new FoodObj();
	
	/**
	 * Per-unit nutrient strings that CarbonAdapter.reCalculate multiplies by the quantity; each
	 * must parse as a float.
	 */
	public String carbohydrate;
	public String saccharide;
	public String sugar;
	public String fiber;
	public String fat;
	public String calorie;
	
	/**
	 * A value that does not parse as a number is shown verbatim in place of the computed column.
	 */
	public String default_carbohydrate;
	public String default_sugar;
	public String default_fiber;
	public String default_fat;
	public String default_calorie;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getLoginID() {
		return loginID;
	}
	public void setLoginID(String loginID) {
		this.loginID = loginID;
	}
	public String getIntakeDate() {
		return intakeDate;
	}
	public void setIntakeDate(String intakeDate) {
		this.intakeDate = intakeDate;
	}
	public int getFoodId() {
		return foodId;
	}
	public void setFoodId(int foodId) {
		this.foodId = foodId;
	}
	public int getChosen() {
		return chosen;
	}
	public void setChosen(int chosen) {
		this.chosen = chosen;
	}
	public String getQuant() {
		return quant;
	}
	public void setQuant(String quant) {
		this.quant = quant;
	}
	public String getCreateDate() {
		return createDate;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public String getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
	public FoodObj getFoodObj() {
		return foodObj;
	}
	public void setFoodObj(FoodObj foodObj) {
		this.foodObj = foodObj;
	}
}
