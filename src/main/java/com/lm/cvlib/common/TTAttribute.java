/*
 * Holds one scored face attribute as a category plus a label, along with string constants for the
 * categories and labels a result may carry, such as gender, age, attractiveness and expression.
 */
package com.lm.cvlib.common;

/**
 * Fields are public and unchecked, and a label only makes sense within its category, as male and
 * female do under gender.
 */
public class TTAttribute {


    /**
     * 属性数据
     */
    public float score;

    /**
     * 属性名称
     */
    public String label;

    /**
     * 属性类别
     */
    public String category;

    /**
     * 属性类别：性别
     */
    public static final String CATEGORY_GENDER = "gender";

    /**
     * 属性类别：性别，男性
     */

    public static final String LABEL_GENDER_MALE = "male";

    /**
     * 属性类别：性别，女性
     */
    public static final String LABEL_GENDER_FEMALE = "female";


    /**
     * 属性类别：年龄
     */
    public static final String CATEGORY_AGE = "age";


    /**
     * 属性类别：颜值
     */

    public static final String CATEGORY_ATTRIBUTE = "attractive";


    /**
     * 属性表情：开心
     */

    public static final String LABEL_EXPRESSION_HAPPY = "Happy";

    /**
     * 属性表情：愤怒
     */
    public static final String LABEL_EXPRESSION_ANGRY = "Angry";

    /**
     * 属性表情：悲伤
     */
    public static final String LABEL_EXPRESSION_SAD = "Sad";

    /**
     * 属性表情：恐惧
     */
    public static final String LABEL_EXPRESSION_FEAR = "Fear";

    /**
     * 属性表情：惊讶
     */
    public static final String LABEL_EXPRESSION_SURPRISE = "Surprise";

    /**
     * 属性表情：厌恶
     */
    public static final String LABEL_EXPRESSION_DISGUST = "Disgust";

    /**
     * 属性表情：中性
     */
    public static final String LABEL_EXPRESSION_NEUTRAL = "Neutral";


    /**
     * Prints category, label and score in one line, for example Attribute{category='gender',
     * label='male', score=0.9}.
     */
    @Override
    public String toString() {
        return "Attribute{" +
                "category='" + category + '\'' +
                ", label='" + label + '\'' +
                ", score=" + score +
                '}';
    }
}
