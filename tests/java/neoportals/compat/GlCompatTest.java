package neoportals.compat;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL45C.*;
import static velretix.imm_ptl.core.render.context_management.PortalRendering.*;

import com.mojang.blaze3d.opengl.*;
import me.cortex.voxy.client.core.*;
import neoportals.HostTest;
import org.junit.jupiter.api.*;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

// On a real OpenGL context: a hidden GLFW window (in CI, Mesa's software renderer under Xvfb).
class GlCompatTest extends HostTest {
    @BeforeAll
    static void context() {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "no display");
        assertTrue(GLFW.glfwInit());
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwMakeContextCurrent(GLFW.glfwCreateWindow(16, 16, "gl", 0, 0));
        GL.createCapabilities();
    }

    @AfterEach
    void leavePortals() {
        while (isRendering()) {
            popPortalLayer();
        }
    }

    static int texture(int format) {
        int t = glCreateTextures(GL_TEXTURE_2D);
        glTextureStorage2D(t, 1, format, 16, 16);
        return t;
    }

    static int attached(int fbo, int attachment) {
        return glGetNamedFramebufferAttachmentParameteri(fbo, attachment, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
    }

    static void assertStencilLimit(int layer) {
        assertTrue(glIsEnabled(GL_STENCIL_TEST));
        assertEquals(GL_EQUAL, glGetInteger(GL_STENCIL_FUNC));
        assertEquals(layer, glGetInteger(GL_STENCIL_REF));
    }

    @Test
    void createFboAttachesDepthStencil() {
        int depth = texture(GL_DEPTH24_STENCIL8);
        int fbo = new GlTextureView(texture(GL_RGBA8)).createFbo(new DirectStateAccess(), depth);
        assertEquals(depth, attached(fbo, GL_STENCIL_ATTACHMENT));
    }

    @Test
    void pipelineBindsDepthStencilOrDepth() {
        AbstractRenderPipeline ds = new AbstractRenderPipeline(), d = new AbstractRenderPipeline();
        int dsTexture = texture(GL_DEPTH24_STENCIL8), dTexture = texture(GL_DEPTH_COMPONENT24);
        ds.runPipeline(dsTexture);
        d.runPipeline(dTexture);
        assertEquals(dsTexture, attached(ds.fb.id, GL_STENCIL_ATTACHMENT));
        assertEquals(dTexture, attached(d.fb.id, GL_DEPTH_ATTACHMENT));
        assertEquals(0, attached(d.fb.id, GL_STENCIL_ATTACHMENT));
    }

    @Test
    void blitKeepsStencilInBoundedPass() {
        AbstractRenderPipeline pipeline = new AbstractRenderPipeline();
        glEnable(GL_STENCIL_TEST);
        pushPortalLayer(CompatTest.portal());
        pushPortalLayer(CompatTest.portal());
        pipeline.transformBlitDepth();
        assertStencilLimit(2);
        leavePortals();
        pipeline.transformBlitDepth();
        assertFalse(glIsEnabled(GL_STENCIL_TEST));
    }

    @Test
    void renderOpaqueRearmsStencilAndKeepsTrackerInSameDimPass() {
        VoxyRenderSystem system = new VoxyRenderSystem(null);
        system.renderOpaque(100, 50);
        assertFalse(glIsEnabled(GL_STENCIL_TEST));
        pushPortalLayer(CompatTest.portal());
        system.renderOpaque(900, 900);
        assertStencilLimit(1);
        assertEquals(50, system.renderDistanceTracker.centerZ);
    }
}
