/*
 * A flat data record for one item: names, company and category ids, prices and discount, image
 * URLs, dates and params, all in public fields. Each constructor fills a different subset, so any
 * field it skips keeps its Java default, null for objects and 0 for numbers. isShot is true after
 * four constructors, false after one and null after the other three. The chaining setters return
 * this, so callers can fill more fields after construction.
 */
package shopping.greencode.com.guide.items;

import shopping.greencode.com.guide.FavoriteManager;

public class IItems {
    public String name;
    public Integer id;
    public Integer views;
    public Integer companyId;
    public Integer categoryId;
    public String site;
    public String category;
    public String company;
    public double priceDisc;
    public double price;
    public double discount;
    public String img;
    public String dateDiscount;
    public String description;
    public double dist;
    public Boolean isShot;
    public String timeRun;
    public String dateEnd;
    public String disTime;
    public String[] image_url;
    public int localId;
    public String data_mod;
    public IParam[] params;
    /**
     * Unlike isShot, this starts false, so unboxing it on a new object never meets null.
     */
    public Boolean isLoading = false;

    public String data_end;
    public String time_start;
    public String time_end;
    public String paramsFM;

    public IItems() {}

    /**
     * The long id is narrowed to int, so values beyond int range wrap; for example 4294967297
     * becomes 1.
     */
    public IItems(long id) {
        this.id = (int)id;
    }

    /**
     * Takes the image URL array as given and records localId and data_mod. priceDisc is taken from
     * the caller rather than computed.
     */
    public IItems(Integer _id, Integer _companyId, Integer _localId, Integer _categoryId, String _name, double _price, double _priceDisc, double _discount, String _category, String _company, double _dist, int _views, String[] _image_url, String date_discount, String _data_mod) {
        id = _id;
        name = _name;
        views = _views;
        company = _company;
        category = _category;
        image_url = _image_url;
        companyId = _companyId;
        categoryId = _categoryId;
        discount = _discount;
        price = _price;
        priceDisc = _priceDisc;
        dateDiscount = date_discount;
        dist = _dist;
        isShot = true;
        localId = _localId;
        data_mod = _data_mod;
    }

    /**
     * Wraps the single image URL in a one-element array, so image_url is still an array for
     * callers.
     */
    public IItems(Integer _id, Integer _companyId, Integer _categoryId, String _name, double _price, double _priceDisc, double _discount, String _category, String _company, double _dist, Integer _views, String _image_url, String date_discount, int local_id) {
        id = _id;
        name = _name;
        views = _views;
        company = _company;
        category = _category;
        image_url = new String[]{_image_url};
        companyId = _companyId;
        categoryId = _categoryId;
        discount = _discount;
        price = _price;
        priceDisc = _priceDisc;
        dateDiscount = date_discount;
        dist = _dist;
        isShot = true;
        localId = local_id;
    }

    /**
     * A short form: views, the category and company names, priceDisc and dist are not set, so they
     * stay null or 0.
     */
    public IItems(Integer _id, Integer _companyId, Integer _categoryId, String _name, double _price, double _discount, String _image_url) {
        id = _id;
        name = _name;
        image_url = new String[]{_image_url};
        companyId = _companyId;
        categoryId = _categoryId;
        discount = _discount;
        price = _price;
        isShot = true;
    }

    /**
     * Derives priceDisc from price and a percentage discount instead of taking it as an argument.
     */
    public IItems(Integer _id, Integer _shopId, Integer _categoryId, String _name, double _price, double _discount, String _category, String _shop, double _dist, Integer _views, String _params, String _data_end, String _time_start, String _time_end, String _data_mod) {
        id = _id;
        name = _name;
        views = _views;
        company = _shop;
        category = _category;
        companyId = _shopId;
        categoryId = _categoryId;
        discount = _discount;
        price = _price;
        // For example, price 200 and discount 15 give 200 - 200 * 15 / 100 = 170.
        priceDisc = _price - _price * _discount / 100;
        dist = _dist;
        isShot = true;
        data_end = _data_end;
        time_start = _time_start;
        time_end = _time_end;
        data_mod = _data_mod;
        // If parsing throws, params is left null, while paramsFM below still keeps the raw string.
        try {
            params = FavoriteManager.getParamFromJSON(_params);
        } catch (Exception e) {}
        paramsFM = _params;
    }

    /**
     * The float price, priceDisc and discount widen to double. This is the only constructor that
     * sets description, site and timeRun, and the only one that marks isShot false.
     */
    public IItems(Integer _id, Integer _shopId, Integer _categoryId, String _name, String _description, float _price, float _priceDisc, float _discount, String _category, String _shop, double _dist, Integer _views, String[] _image_url, String date_discount, String _site, String date_end, String time) {
        id = _id;
        name = _name;
        views = _views;
        company = _shop;
        category = _category;
        image_url = _image_url;
        companyId = _shopId;
        categoryId = _categoryId;
        dateEnd = date_end;
        timeRun = time;
        discount = _discount;
        price = _price;
        priceDisc = _priceDisc;
        dateDiscount = date_discount;
        site = _site;
        description = _description;
        dist = _dist;
        isShot = false;
    }

    /**
     * The Double arguments unbox into double fields, so a null price or discount throws
     * NullPointerException. This is the only constructor that sets img.
     */
    public IItems(Integer _id, String _name, Double _price, Double _discount, String _img) {
        name = _name;
        price = _price;
        discount = _discount;
        img = _img;
        id = _id;
    }

    public IItems setName(String _name) {
        name = _name;
        return this;
    }
    /**
     * Sets the category text only; categoryId is unchanged.
     */
    public IItems setCategoryName(String _category) {
        category = _category;
        return this;
    }
    public IItems setCompany(String _company) {
        company = _company;
        return this;
    }
    public IItems setDiscount(double _discount) {
        discount = _discount;
        return this;
    }
    public IItems setPrice(double _price) {
        price = _price;
        return this;
    }
    public IItems setImages(String[] _images) {
        image_url = _images;
        return this;
    }
    public IItems setView(int _view) {
        views = _view;
        return this;
    }
    public IItems setParams(IParam[] _params) {
        params = _params;
        return this;
    }
    public IItems setDateEnd(String _date_end) {
        dateEnd = _date_end;
        return this;
    }
    public IItems setDisTime(String _time) {
        disTime = _time;
        return this;
    }
}
