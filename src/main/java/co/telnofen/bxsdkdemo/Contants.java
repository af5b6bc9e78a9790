package co.telnofen.bxsdkdemo;

public class Contants {
    public static final String ID = "et123455";
    /**
     * Default start page, loaded by MainActivity when the launching intent carries no "url" extra.
     */
    public static final String url= "http://m.kuaidi.com/index.html";
}
