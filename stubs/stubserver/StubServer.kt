// Stand-in for the app's backend, which cannot be had: an HTTP server on this machine, at the
// address of the app's base_url setting, with its data in data.json beside it. It keeps its state
// in memory and computes each reply from the request and that state:
// {"code": 200 or other, "msg": ..., "data": ...}.
package stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * At construction it reads data.json with Gson, prefixes the image paths with the base URL, sets
 * each sub-category's f_id to its parent's id, and copies the seed users into its own list with
 * ids from nextId, the counter later shared by new users, addresses, cart lines and orders.
 * start() must run before any request and routes paths under /api/ to handle(). Each request
 * merges query and body parameters, with the body winning on equal keys. route() runs under a lock
 * on this instance, so one request at a time changes users, tokens, codes and cart. A thrown
 * exception becomes a code-500 reply, still sent with HTTP 200.
 */
class StubServer(private val host: String, private val port: Int) {
    data class Shop(val userId: String, val title: String, val address: String, val kefu: String)
    data class Son(val id: Int, val cat_name: String, var f_id: Int)
    data class Category(val id: Int, val cat_name: String, val son: List<Son>, val merchant: Int = 0)
    data class Sku(val skulistid: String, val skuname: String, val skuprice: String, val skumsprice: String,
                   val skukucun: String, var skuimg: String)
    data class Product(val id: String, val merchant: String, val cat: Int, val pro_type: String, val pro_title: String,
                       var pro_pic: String, val pro_price: String, val pro_oldprice: String, val pro_kucun: Int,
                       val sales: Int, val addtime: String, val zhekou: String?, val miaosha: Boolean,
                       val shengyu: Int, val guige: List<Sku>)
    data class Banner(val id: Int, val merchant: String, val title: String, var thumbnail: String, val link: String)
    data class Icon(val id: Int, val title: String, var img: String)
    data class Coupon(val coupon_id: Int, val merchant: Int, val coupon_title: String, val coupon_price: String,
                      val coupon_money: String)
    data class Review(val proid: String, val username: String, val content: String, val addtime: String)
    data class Member(val name: String, val phone: String, val addtime: String)
    data class Record(val title: String, val money: String, val addtime: String)
    data class Message(val title: String, val content: String, val addtime: String)
    data class Address(val id: Int, var name: String, var tel: String, var city: String, var cityxx: String, var iszhu: Int)
    data class Order(val order_id: String, val status: Int, val total: String, val goods: String, val addtime: String)
    data class CartLine(val car_id: Int, val userid: Int, val merchant: Int, val proid: Int, val guigeid: Int,
                        var num: Int, val price: String, val pro_title: String, val pro_pic: String,
                        val guige_name: String, val is_miaosha: String, val addtime: Int)
    data class User(val id: Int, val phone: String, var pwd: String?, var gsname: String, var level: Int = 1,
                    var money: String = "0.00", val team: MutableList<Member> = ArrayList(),
                    val records: MutableList<Record> = ArrayList(), val messages: MutableList<Message> = ArrayList(),
                    val collects: MutableList<String> = ArrayList(), val browse: MutableList<String> = ArrayList(),
                    val coupons: MutableList<Int> = ArrayList(), val addresses: MutableList<Address> = ArrayList(),
                    val orders: MutableList<Order> = ArrayList())
    data class Data(val shops: List<Shop>, val categories: List<Category>, val products: List<Product>,
                    val banners: List<Banner>, val icons: List<Icon>, val hot: List<String>, val coupons: List<Coupon>,
                    val sale_hours: Int, var tehui_img: String, val reviews: List<Review>, val users: List<User>)

    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val data: Data = javaClass.getResourceAsStream("data.json")!!.use {
        gson.fromJson(InputStreamReader(it, Charsets.UTF_8), Data::class.java)
    }
    private val base = "http://$host:$port/"
    private val saleEnds = Date(System.currentTimeMillis() + data.sale_hours * 3600_000L)
    private val users = ArrayList<User>()
    private val tokens = HashMap<String, User>()
    private val codes = HashMap<String, String>()
    private val cart = ArrayList<CartLine>()
    private var nextId = 100
    private var server: HttpServer? = null

    /** The codes sent by "SMS", by phone: what a user would read on the phone. */
    fun codeFor(phone: String): String? = codes[phone]

    init {
        data.products.forEach { p -> p.pro_pic = base + p.pro_pic; p.guige.forEach { if (it.skuimg.isNotEmpty()) it.skuimg = base + it.skuimg } }
        data.banners.forEach { it.thumbnail = base + it.thumbnail }
        data.icons.forEach { it.img = base + it.img }
        data.tehui_img = base + data.tehui_img
        data.categories.forEach { c -> c.son.forEach { it.f_id = c.id } }
        data.users.forEach { u -> users.add(User(++nextId, u.phone, u.pwd, u.gsname, u.level, u.money, ArrayList(u.team), ArrayList(u.records), orders = ArrayList(u.orders))) }
    }

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress(host, port), 0)
        s.createContext("/api/") { exchange -> handle(exchange) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val route = exchange.requestURI.path.removePrefix("/api/").trimEnd('/')
        val params = HashMap<String, String>()
        parse(exchange.requestURI.rawQuery, params)
        parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8), params)
        val reply = synchronized(this) {
            try {
                route(route, params)
            } catch (e: Exception) {
                fail(500, "服务器错误：" + e.message)
            }
        }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parse(text: String?, into: MutableMap<String, String>) {
        text?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val kv = it.split('=', limit = 2)
            into[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
    }

    private fun ok(data: Any?, msg: String = "成功") = mapOf("code" to 200, "msg" to msg, "data" to data)

    private fun fail(code: Int, msg: String) = mapOf("code" to code, "msg" to msg, "data" to null)

    private fun now(pattern: String = "yyyy-MM-dd HH:mm:ss") = SimpleDateFormat(pattern, Locale.CHINA).format(Date())

    private fun route(route: String, p: Map<String, String>): Any {
        val user = tokens[p["token"] ?: ""]
        val needsLogin = route in setOf("car/caradd", "car/caredit", "car/cardel", "coupon/add", "coupon/my", "Collect/add",
            "Collect/del", "Collect/list", "vip/info", "vip/browse", "vip/message", "vip/team", "vip/wallet", "vip/withdraw",
            "order/add", "order/list") || route.startsWith("address/")
        if (needsLogin && user == null) return fail(401, "请先登录")
        return when (route) {
            "dianpu/list" -> ok(data.shops)
            "index" -> home(p)
            "product/category" -> ok(mapOf("category" to categories(p["dianpuid"])))
            "product/index" -> ok(mapOf("prolist" to page(search(p), p["page"], 10)))
            "product/tehui" -> ok(mapOf("mstime" to mapOf("mstime_ends" to format(saleEnds)),
                "prolist" to page(shopProducts(p["thisDianpu"]).filter { it.miaosha }, p["page"], 10)))
            "product/prodata" -> details(p, user)
            "product/car_num" -> ok(mapOf("car_num" to lines(user, p["dianpuid"]).size))
            "pinglun/list" -> ok(data.reviews.filter { it.proid == p["proid"] })
            "car" -> ok(mapOf("carlist" to lines(user, p["dianpuid"]),
                "product" to page(shopProducts(p["dianpuid"]), p["page"], 6)))
            "car/caradd" -> addToCart(user!!, p)
            "car/caredit" -> editCart(user!!, p)
            "car/cardel" -> {
                val ids = (p["car_id"] ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }
                if (cart.removeAll { it.userid == user!!.id && it.car_id in ids }) ok(null, "删除成功") else fail(400, "商品不存在")
            }
            "coupon/coupon_list" -> ok(mapOf("coupon" to data.coupons.filter {
                it.merchant.toString() == p["merchantid"] && (user == null || it.coupon_id !in user.coupons) }))
            "coupon/add" -> claimCoupon(user!!, p["coupon_id"]?.toIntOrNull())
            "coupon/my" -> ok(data.coupons.filter { it.coupon_id in user!!.coupons })
            "Collect/add" -> {
                val id = product(p["pro_id"]) ?: return fail(404, "商品不存在")
                if (id.id !in user!!.collects) user.collects.add(0, id.id)
                ok(null, "收藏成功")
            }
            "Collect/del" -> if (user!!.collects.remove(p["pro_id"])) ok(null, "已取消收藏") else fail(400, "未收藏该商品")
            "Collect/list" -> ok(user!!.collects.mapNotNull { product(it) })
            "zhdl/logincode", "zhuce/regcode" -> sendCode(route, p["phone"] ?: "")
            "zhdl" -> login(p)
            "zhdl/editpwd" -> editPassword(p)
            "zhdl/forgetpwd" -> {
                val target = users.firstOrNull { it.phone == p["vip_tel"] } ?: return fail(404, "该手机号未注册")
                if (!checkCode(target.phone, p["telcode"])) return fail(400, "验证码错误")
                if ((p["vip_pwd"] ?: "").length < 6) return fail(400, "密码不能小于6位")
                codes.remove(target.phone)
                target.pwd = p["vip_pwd"]
                ok(null, "密码已重置")
            }
            "zhuce" -> register(p)
            "vip" -> personal(user, p)
            "vip/info" -> ok(vip(user!!))
            "vip/browse" -> ok(user!!.browse.mapNotNull { product(it) })
            "vip/message" -> ok(user!!.messages)
            "vip/team" -> ok(user!!.team)
            "vip/wallet" -> ok(user!!.records)
            "vip/withdraw" -> withdraw(user!!, p["money"])
            "address/list" -> ok(user!!.addresses)
            "address/add" -> {
                user!!.addresses.forEach { it.iszhu = 0 }
                user.addresses.add(Address(++nextId, p["name"] ?: "", p["tel"] ?: "", p["city"] ?: "", p["cityxx"] ?: "", 1))
                ok(null, "添加成功")
            }
            "address/edit" -> {
                val a = address(user!!, p) ?: return fail(404, "地址不存在")
                a.name = p["name"] ?: a.name; a.tel = p["tel"] ?: a.tel; a.city = p["city"] ?: a.city; a.cityxx = p["cityxx"] ?: a.cityxx
                ok(null, "修改成功")
            }
            "address/del" -> if (user!!.addresses.remove(address(user, p))) ok(null, "删除成功") else fail(404, "地址不存在")
            "address/moren" -> {
                val a = address(user!!, p) ?: return fail(404, "地址不存在")
                user.addresses.forEach { it.iszhu = if (it === a) 1 else 0 }
                ok(null, "已设为默认地址")
            }
            "order/add" -> placeOrder(user!!, p)
            "order/list" -> ok(user!!.orders.filter { p["type"] == "0" || it.status.toString() == p["type"] })
            else -> fail(404, "没有这个接口：$route")
        }
    }

    private fun format(date: Date) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date)

    private fun product(id: String?) = data.products.firstOrNull { it.id == id }

    private fun shopProducts(shop: String?) = data.products.filter { it.merchant == shop }

    /** The categories that hold products of the shop, or all of them when no shop is asked for. */
    private fun categories(shop: String?) = if (shop == null) data.categories else data.categories.filter { c ->
        shopProducts(shop).any { it.cat == c.id || c.son.any { s -> s.id == it.cat } } }

    private fun <T> page(list: List<T>, page: String?, size: Int): List<T> {
        val from = ((page?.toIntOrNull() ?: 1).coerceAtLeast(1) - 1) * size
        return list.drop(from).take(size)
    }

    private fun home(p: Map<String, String>): Any {
        val shop = data.shops.firstOrNull { it.userId == p["dianpuid"] } ?: return fail(404, "门店不存在")
        val products = shopProducts(shop.userId)
        return ok(mapOf("banner" to data.banners.filter { it.merchant == shop.userId },
            "category" to categories(shop.userId), "merchant_title" to shop.title, "merchant_id" to shop.userId,
            "product" to data.hot.mapNotNull { product(it) }.filter { it.merchant == shop.userId },
            "icon" to data.icons, "mstime" to mapOf("mstime_ends" to format(saleEnds)), "kefu" to shop.kefu,
            "products" to page(products, p["page"], 6), "tehui_img" to data.tehui_img))
    }

    /** The shop's products matching the category or sub-category, zone and word, in the asked order. */
    private fun search(p: Map<String, String>): List<Product> {
        val category = p["categoryid"]?.toIntOrNull()
        val sons = data.categories.firstOrNull { it.id == category }?.son?.map { it.id } ?: emptyList()
        val word = p["searchtitle"] ?: ""
        var list = shopProducts(p["thisDianpu"]).filter {
            (category == null || it.cat == category || it.cat in sons) &&
                (p["pro_type"].isNullOrEmpty() || it.pro_type == p["pro_type"]) && it.pro_title.contains(word)
        }
        val reviews = { it: Product -> data.reviews.count { r -> r.proid == it.id } }
        list = when (p["corder"]) {
            "2" -> list.sortedByDescending { it.addtime }
            "3" -> list.sortedBy(reviews)
            else -> list
        }
        if (p["sales"] == "1") list = list.sortedByDescending { it.sales }
        when (p["corder_price"]) {
            "1" -> list = list.sortedByDescending { BigDecimal(it.pro_price) }
            "2" -> list = list.sortedBy { BigDecimal(it.pro_price) }
        }
        return list
    }

    private fun details(p: Map<String, String>, user: User?): Any {
        val prod = product(p["id"]) ?: return fail(404, "商品不存在")
        if (user != null) {
            user.browse.remove(prod.id)
            user.browse.add(0, prod.id)
        }
        val json = gson.toJsonTree(prod).asJsonObject
        json.addProperty("pro_sales_", prod.sales)
        json.add("pro_banner", gson.toJsonTree(listOf(prod.pro_pic) + prod.guige.map { it.skuimg }.filter { it.isNotEmpty() }))
        json.addProperty("is_collect", if (user != null && prod.id in user.collects) "1" else "0")
        return ok(mapOf("prodata" to json, "pl_num" to data.reviews.count { it.proid == prod.id },
            "car_num" to lines(user, p["dianpuid"]).size))
    }

    private fun lines(user: User?, shop: String?) = cart.filter { user != null && it.userid == user.id && it.merchant.toString() == shop }

    private fun addToCart(user: User, p: Map<String, String>): Any {
        val prod = product(p["proid"]) ?: return fail(404, "商品不存在")
        val sku = prod.guige.firstOrNull { it.skulistid == p["guigeid"] } ?: return fail(400, "请选择规格")
        val num = p["num"]?.toIntOrNull() ?: 0
        if (num < 1) return fail(400, "数量不正确")
        if (num > (sku.skukucun.toIntOrNull() ?: 0)) return fail(400, "库存不足")
        val line = cart.firstOrNull { it.userid == user.id && it.proid.toString() == prod.id && it.guigeid.toString() == sku.skulistid }
        if (line != null) line.num += num
        else cart.add(CartLine(++nextId, user.id, (p["merchant"] ?: prod.merchant).toInt(), prod.id.toInt(),
            sku.skulistid.toInt(), num, p["price"] ?: sku.skuprice, prod.pro_title, prod.pro_pic, sku.skuname,
            if (p["price"] == sku.skumsprice) "1" else "0", (System.currentTimeMillis() / 1000).toInt()))
        return ok(null, "加入购物车成功")
    }

    private fun editCart(user: User, p: Map<String, String>): Any {
        val line = cart.firstOrNull { it.userid == user.id && it.car_id.toString() == p["car_id"] } ?: return fail(404, "商品不存在")
        val num = p["num"]?.toIntOrNull() ?: return fail(400, "数量不正确")
        if (num < 1) return fail(400, "最少购买1件")
        line.num = num
        return ok(null, "修改成功")
    }

    private fun claimCoupon(user: User, id: Int?): Any {
        val coupon = data.coupons.firstOrNull { it.coupon_id == id } ?: return fail(404, "优惠券不存在")
        if (coupon.coupon_id in user.coupons) return fail(400, "您已领取过该优惠券")
        user.coupons.add(coupon.coupon_id)
        return ok(null, "领取成功")
    }

    private fun sendCode(route: String, phone: String): Any {
        if (phone.length != 11) return fail(400, "手机号码不正确")
        if (route == "zhuce/regcode" && users.any { it.phone == phone }) return fail(400, "该手机号已注册")
        val code = (100000 + (Math.random() * 900000).toInt()).toString()
        codes[phone] = code
        println("[stub SMS] $phone 的验证码是 $code")
        return ok(null, "发送成功")
    }

    private fun checkCode(phone: String, code: String?) = code != null && codes[phone] == code

    private fun session(user: User): Any {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return ok(mapOf("token" to token, "vip_id" to user.id.toString(), "vip_tel" to user.phone,
            "vip_username" to user.gsname, "vip_userlogo" to base + "img/logo.png", "ispwd" to if (user.pwd == null) 0 else 1), "登录成功")
    }

    /** logintype 1: the SMS code (an unknown phone gets an account without password); 2: the password. */
    private fun login(p: Map<String, String>): Any {
        val phone = p["vip_tel"] ?: ""
        var user = users.firstOrNull { it.phone == phone }
        if (p["logintype"] == "1") {
            if (!checkCode(phone, p["telcode"])) return fail(400, "验证码错误")
            codes.remove(phone)
            if (user == null) user = User(++nextId, phone, null, phone).also { users.add(it) }
        } else if (user == null || user.pwd == null || user.pwd != p["vip_pwd"]) {
            return fail(400, "手机号或密码错误")
        }
        return session(user)
    }

    /** pwd_type 2 sets the first password of a user without one; 1 changes it with the old one. */
    private fun editPassword(p: Map<String, String>): Any {
        val user = users.firstOrNull { it.phone == p["vip_tel"] } ?: return fail(404, "用户不存在")
        val pwd = p["vip_pwd"] ?: ""
        if (pwd.length < 6 || pwd != p["vip_pwds"]) return fail(400, "两次密码不一致或太短")
        if (p["pwd_type"] == "2") {
            if (user.pwd != null) return fail(400, "已设置过密码")
        } else if (user.pwd != p["vip_pwd_old"]) {
            return fail(400, "原密码错误")
        }
        user.pwd = pwd
        return ok(null, "设置成功")
    }

    private fun register(p: Map<String, String>): Any {
        val phone = p["vip_tel"] ?: ""
        if (users.any { it.phone == phone }) return fail(400, "该手机号已注册")
        if (!checkCode(phone, p["regcode"])) return fail(400, "验证码错误")
        if ((p["vip_pwd"] ?: "").isEmpty() || (p["gsname"] ?: "").isEmpty()) return fail(400, "请填写完整")
        codes.remove(phone)
        users.add(User(++nextId, phone, p["vip_pwd"], p["gsname"]!!))
        return ok(null, "注册成功")
    }

    private fun vip(user: User) = mapOf("vip_userlogo" to base + "img/logo.png", "gsname" to user.gsname,
        "vip_level" to user.level, "vip_money" to user.money)

    private fun personal(user: User?, p: Map<String, String>): Any {
        val shop = data.shops.firstOrNull { it.userId == p["thisDianpu"] }
        val count = { status: Int -> user?.orders?.count { it.status == status } ?: 0 }
        return ok(mapOf("vip" to user?.let { vip(it) }, "message" to (user?.messages?.size ?: 0),
            "collect_num" to (user?.collects?.size ?: 0), "team" to (user?.team?.size ?: 0),
            "order" to mapOf("dfk" to count(1), "dfh" to count(8), "dsh" to count(2)),
            "coupon" to (user?.coupons?.size ?: 0), "kefu_tel" to shop?.kefu,
            "products" to page(shopProducts(p["thisDianpu"]), p["page"], 6)))
    }

    private fun withdraw(user: User, money: String?): Any {
        val amount = money?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 && it.stripTrailingZeros().scale() <= 2 }
            ?: return fail(400, "金额不正确")
        val balance = BigDecimal(user.money)
        if (amount.signum() <= 0 || amount > balance) return fail(400, "提现金额不能大于余额")
        user.money = balance.subtract(amount).setScale(2).toPlainString()
        user.records.add(0, Record("提现", "-" + amount.setScale(2).toPlainString(), now()))
        return ok(null, "提现申请已提交")
    }

    private fun address(user: User, p: Map<String, String>) = user.addresses.firstOrNull { it.id.toString() == p["id"] }

    /** An order waiting for payment; its lines leave the cart, and the user gets a message. */
    private fun placeOrder(user: User, p: Map<String, String>): Any {
        address(user, mapOf("id" to (p["address_id"] ?: ""))) ?: return fail(400, "请选择收货地址")
        val goods = gson.fromJson(p["goods"] ?: "[]", Array<JsonObject>::class.java)
        if (goods.isEmpty()) return fail(400, "没有要结算的商品")
        for (g in goods) {
            val prod = product(g["proid"]?.asString) ?: return fail(404, "商品不存在")
            if (prod.guige.none { it.skulistid == g["guigeid"]?.asString }) return fail(400, "请选择规格")
        }
        var total = BigDecimal.ZERO
        val names = goods.map {
            val num = it["num"].asInt
            total += BigDecimal(it["price"].asString).multiply(BigDecimal(num))
            cart.removeAll { line -> line.userid == user.id && line.proid.toString() == it["proid"].asString && line.guigeid.toString() == it["guigeid"].asString }
            (it["pro_title"]?.asString ?: "") + "×" + num
        }
        val id = now("yyyyMMddHHmmss") + (++nextId)
        val special = if (p["special_order"] == "2") "（特惠）" else ""
        user.orders.add(0, Order(id, 1, total.setScale(2).toPlainString(), names.joinToString("，") + special, now()))
        user.messages.add(0, Message("订单已提交", "订单 $id 待付款，合计￥" + total.setScale(2).toPlainString(), now()))
        return ok(null, "订单提交成功")
    }

    companion object {
        /** Starts the server where the app's base_url points: host and port of that setting. */
        @JvmStatic
        fun main(args: Array<String>) {
            val url = java.net.URL(args.getOrElse(0) { "http://127.0.0.1:18089/api/" })
            StubServer(url.host, url.port).start()
            println("stub server listening on $url")
        }
    }
}
