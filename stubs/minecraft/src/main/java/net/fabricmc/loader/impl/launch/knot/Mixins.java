// Stand-in for the Mixin runtime under Fabric Loader: merges each @Mixin class into its target and calls its @Inject handlers at HEAD/TAIL/RETURN.
package net.fabricmc.loader.impl.launch.knot;

import static org.objectweb.asm.Opcodes.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.*;

public final class Mixins {
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo", CIR = CI + "Returnable",
            SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;", INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private record Mixin(ClassNode node, int priority, JsonObject refmap, int require) {}
    private final Map<String, List<Mixin>> byTarget = new LinkedHashMap<>();
    private final ClassLoader cl;
    private int clinits;

    public Mixins(ClassLoader cl) { this.cl = cl; }

    byte[] read(String resource) {
        try (InputStream in = cl.getResourceAsStream(resource)) { return in == null ? null : in.readAllBytes(); }
        catch (Exception e) { return null; }
    }

    private JsonObject json(String resource) {
        byte[] b = read(resource);
        if (b == null) throw new IllegalStateException("missing " + resource);
        return JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Reads one mixins JSON (package, mixins/client lists, refmap, injectors.defaultRequire). */
    public void addConfig(String name) {
        JsonObject cfg = json(name);
        String pkg = cfg.get("package").getAsString().replace('.', '/') + "/";
        JsonObject refmap = cfg.has("refmap") ? json(cfg.get("refmap").getAsString()).getAsJsonObject("mappings") : new JsonObject();
        int require = cfg.has("injectors") && cfg.getAsJsonObject("injectors").has("defaultRequire")
                ? cfg.getAsJsonObject("injectors").get("defaultRequire").getAsInt() : 0;
        // Only the mixins and client lists are read; a server list is ignored here, whereas the
        // Mixin library applies it on a dedicated server.
        for (String list : List.of("mixins", "client")) {
            if (!cfg.has(list)) continue;
            for (JsonElement e : cfg.getAsJsonArray(list)) {
                byte[] b = read(pkg + e.getAsString().replace('.', '/') + ".class");
                if (b == null) throw new IllegalStateException("mixin class not found: " + pkg + e.getAsString());
                ClassNode n = new ClassNode();
                new ClassReader(b).accept(n, ClassReader.SKIP_FRAMES);
                AnnotationNode a = find(n.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
                if (a == null) throw new IllegalStateException(n.name + " has no @Mixin");
                int priority = value(a, "priority", 1000);
                for (Type t : value(a, "value", List.<Type>of()))
                    byTarget.computeIfAbsent(t.getInternalName(), k -> new ArrayList<>()).add(new Mixin(n, priority, refmap, require));
            }
        }
    }

    public Set<String> targets() { return byTarget.keySet(); }

    public byte[] transform(String name, byte[] bytes) {
        List<Mixin> ms = byTarget.get(name);
        if (ms == null) return bytes;
        ClassNode t = new ClassNode();
        new ClassReader(bytes).accept(t, ClassReader.SKIP_FRAMES);
        ms.stream().sorted(Comparator.comparingInt(Mixin::priority)).forEach(m -> apply(t, m));
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override protected String getCommonSuperClass(String a, String b) { return common(a, b); }
        };
        t.accept(w);
        return w.toByteArray();
    }

    private void apply(ClassNode t, Mixin mx) {
        ClassNode m = new ClassNode();
        mx.node.accept(new ClassRemapper(m, new SimpleRemapper(mx.node.name, t.name)));
        int injections = 0, shadows = 0;
        for (FieldNode f : m.fields) {
            if (find(f.visibleAnnotations, SHADOW) != null) { shadows++; continue; }
            f.access &= ~ACC_FINAL;
            t.fields.add(f);
        }
        List<MethodNode> handlers = new ArrayList<>();
        for (MethodNode mn : m.methods) {
            if (find(mn.visibleAnnotations, SHADOW) != null) { shadows++; continue; }
            if (mn.name.equals("<init>") || (mn.access & ACC_ABSTRACT) != 0) continue;
            if (mn.name.equals("<clinit>")) { mn.name = "mixin$clinit$" + clinits++; mn.access = ACC_PRIVATE | ACC_STATIC; addClinitCall(t, mn.name); }
            // A merged method whose name and descriptor already exist in the target makes this
            // stub throw; the Mixin library instead merges @Inject handlers under generated unique
            // names, so they do not clash like this.
            for (MethodNode o : t.methods)
                if (o.name.equals(mn.name) && o.desc.equals(mn.desc)) throw new IllegalStateException(mn.name + " already in " + t.name);
            t.methods.add(mn);
            if (find(mn.visibleAnnotations, INJECT) != null) handlers.add(mn);
        }
        for (MethodNode h : handlers) injections += inject(t, h, find(h.visibleAnnotations, INJECT), mx);
        System.out.println("[Mixin] applied " + mx.node.name.replace('/', '.') + " to " + t.name.replace('/', '.')
                + ": " + injections + " injection point(s), " + shadows + " @Shadow member(s)");
    }

    private static void addClinitCall(ClassNode t, String name) {
        MethodNode c = t.methods.stream().filter(x -> x.name.equals("<clinit>")).findFirst().orElse(null);
        if (c == null) {
            c = new MethodNode(ACC_STATIC, "<clinit>", "()V", null, null);
            c.instructions.add(new InsnNode(RETURN));
            t.methods.add(c);
        }
        c.instructions.insert(new MethodInsnNode(INVOKESTATIC, t.name, name, "()V", false));
    }

    private int inject(ClassNode t, MethodNode h, AnnotationNode in, Mixin mx) {
        List<String> methods = value(in, "method", List.of());
        List<AnnotationNode> ats = value(in, "at", List.of());
        boolean cancellable = value(in, "cancellable", false);
        int require = value(in, "require", mx.require), n = 0;
        JsonObject map = mx.refmap.has(mx.node.name) ? mx.refmap.getAsJsonObject(mx.node.name) : new JsonObject();
        for (String s : methods) {
            String ref = map.has(s) ? map.get(s).getAsString() : s;
            if (ref.startsWith("L")) ref = ref.substring(ref.indexOf(';') + 1);
            int p = ref.indexOf('(');
            String name = p < 0 ? ref : ref.substring(0, p), desc = p < 0 ? null : ref.substring(p);
            for (MethodNode tm : List.copyOf(t.methods))
                if (tm.name.equals(name) && (desc == null || desc.equals(tm.desc)))
                    for (AnnotationNode at : ats) n += at(t, tm, h, value(at, "value", "HEAD"), cancellable);
        }
        if (n == 0 && require > 0)
            throw new IllegalStateException("Critical injection failure: " + h.name + " found no target " + methods + " in " + t.name);
        return n;
    }

    /** Builds the CallbackInfo, calls the handler with (this, args…, ci) and returns early when it was cancelled. */
    private int at(ClassNode t, MethodNode tm, MethodNode h, String where, boolean cancellable) {
        Type[] args = Type.getArgumentTypes(tm.desc);
        Type ret = Type.getReturnType(tm.desc);
        boolean hasRet = ret.getSort() != Type.VOID, isStatic = (tm.access & ACC_STATIC) != 0, atReturn = !where.equals("HEAD");
        String ci = hasRet ? CIR : CI;
        List<AbstractInsnNode> points = new ArrayList<>();
        for (AbstractInsnNode i : tm.instructions) if (i.getOpcode() >= IRETURN && i.getOpcode() <= RETURN) points.add(i);
        // Only HEAD, TAIL and RETURN are handled, and any other @At value throws, whereas the
        // Mixin library also supports injection points such as INVOKE and FIELD.
        switch (where) {
            case "HEAD" -> points = List.of(tm.instructions.getFirst());
            case "TAIL" -> points = List.of(points.get(points.size() - 1));
            case "RETURN" -> { }
            default -> throw new IllegalStateException("@At(\"" + where + "\") is not supported by the stand-in");
        }
        boolean passArgs = Type.getArgumentTypes(h.desc).length > 1;
        for (AbstractInsnNode p : points) {
            int ciVar = tm.maxLocals, rv = ciVar + 1;
            tm.maxLocals += 1 + ret.getSize();
            InsnList il = new InsnList();
            String ctor = "(Ljava/lang/String;Z)V";
            if (atReturn && hasRet) il.add(new VarInsnNode(ret.getOpcode(ISTORE), rv));
            il.add(new TypeInsnNode(NEW, ci));
            il.add(new InsnNode(DUP));
            il.add(new LdcInsnNode(tm.name));
            il.add(new InsnNode(cancellable ? ICONST_1 : ICONST_0));
            if (atReturn && hasRet) {
                il.add(new VarInsnNode(ret.getOpcode(ILOAD), rv));
                ctor = "(Ljava/lang/String;Z" + (ret.getSort() >= Type.ARRAY ? "Ljava/lang/Object;" : ret.getDescriptor()) + ")V";
            }
            il.add(new MethodInsnNode(INVOKESPECIAL, ci, "<init>", ctor, false));
            il.add(new VarInsnNode(ASTORE, ciVar));
            if (!isStatic) il.add(new VarInsnNode(ALOAD, 0));
            if (passArgs) {
                int slot = isStatic ? 0 : 1;
                for (Type a : args) { il.add(new VarInsnNode(a.getOpcode(ILOAD), slot)); slot += a.getSize(); }
            }
            il.add(new VarInsnNode(ALOAD, ciVar));
            int op = (h.access & ACC_STATIC) != 0 ? INVOKESTATIC : (h.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
            il.add(new MethodInsnNode(op, t.name, h.name, h.desc, false));
            if (cancellable) {
                LabelNode go = new LabelNode();
                il.add(new VarInsnNode(ALOAD, ciVar));
                il.add(new MethodInsnNode(INVOKEVIRTUAL, CI, "isCancelled", "()Z", false));
                il.add(new JumpInsnNode(IFEQ, go));
                if (hasRet) {
                    il.add(new VarInsnNode(ALOAD, ciVar));
                    il.add(new TypeInsnNode(CHECKCAST, CIR));
                    if (ret.getSort() >= Type.ARRAY) {
                        il.add(new MethodInsnNode(INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;", false));
                        il.add(new TypeInsnNode(CHECKCAST, ret.getInternalName()));
                    } else {
                        il.add(new MethodInsnNode(INVOKEVIRTUAL, CIR, "getReturnValue" + ret.getDescriptor(), "()" + ret.getDescriptor(), false));
                    }
                }
                il.add(new InsnNode(ret.getOpcode(IRETURN)));
                il.add(go);
            }
            if (atReturn && hasRet) il.add(new VarInsnNode(ret.getOpcode(ILOAD), rv));
            tm.instructions.insertBefore(p, il);
        }
        System.out.println("[Mixin]   " + h.name + " -> " + t.name.replace('/', '.') + "." + tm.name + tm.desc + " @" + where + " x" + points.size());
        return points.size();
    }

    // Frame computation without loading classes: walk super classes from the class files.
    private String common(String a, String b) {
        List<String> up = new ArrayList<>();
        for (String s = a; s != null; s = superOf(s)) up.add(s);
        for (String s = b; s != null; s = superOf(s)) if (up.contains(s)) return s;
        return "java/lang/Object";
    }

    private String superOf(String name) {
        if (name.equals("java/lang/Object")) return null;
        byte[] b = read(name + ".class");
        if (b == null) return "java/lang/Object";
        ClassReader r = new ClassReader(b);
        return (r.getAccess() & ACC_INTERFACE) != 0 ? "java/lang/Object" : r.getSuperName();
    }

    private static AnnotationNode find(List<AnnotationNode> list, String desc) {
        if (list != null) for (AnnotationNode a : list) if (a.desc.equals(desc)) return a;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T value(AnnotationNode a, String key, T def) {
        if (a.values != null) for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals(key)) return (T) a.values.get(i + 1);
        return def;
    }
}
