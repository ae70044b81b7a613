// Backend replacement (stand-in for the app's server, which can't be had): reports (api.md 3.A 21).
package stubserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stores what users report (a user, a chat message, a group, a post or comment). */
final class Reports {
    /** One report: reporter, type (0 user, 1 chat message, 2 group, 3 post/comment), target and details. */
    static final class Report {
        String miyaid;
        String type;
        String id;
        String t;
        String diary;
        String msg;
        String subType;
        long time;
    }

    static final List<Report> REPORTS = new CopyOnWriteArrayList<>();

    private Reports() {
    }

    static void register() {
        Server.route("/front/user/report.htm", Reports::report);
    }

    static Map<String, Object> report(Req req) {
        Report r = new Report();
        r.miyaid = req.user();
        r.type = req.p("type");
        r.id = req.p("id");
        r.t = req.p("t");
        r.diary = req.p("diary");
        r.msg = req.p("msg");
        r.subType = req.p("subType");
        r.time = System.currentTimeMillis();
        if (r.miyaid == null || Store.user(r.miyaid) == null) return Reply.fail("请先登录");
        if (r.id == null && r.diary == null) return Reply.fail("举报对象不存在");
        for (Report o : REPORTS) {
            if (r.miyaid.equals(o.miyaid) && eq(r.type, o.type) && eq(r.id, o.id) && eq(r.diary, o.diary)) {
                return Reply.ok("您已经举报过了，我们会尽快处理");
            }
        }
        REPORTS.add(r);
        return Reply.ok("举报成功，我们会尽快处理");
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
