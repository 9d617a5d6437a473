/*
 * Runs a music-synced Processing demo in which Moonlander tracks, read every frame, drive a
 * rippling water surface, rockets flying to a glowing moon sphere, a recursive cube fractal, a
 * block grid and rippling text images. setup fills the cloud texture, rocket starts and water
 * heights, loads audio and images, then starts Moonlander. draw updates Moonlander, runs an FFT on
 * the current mix and averages the lowest bands into a bass level. That bass level scales shapes
 * and, above the "thresh" track, adds a bump to the water. The water state ARR, ARRVEL and norm is
 * shared by update, pump and drawKuutamo. norm stays null until update runs, so drawKuutamo calls
 * update before it draws.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.AudioSample;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import moonlander.library.MinimController;
import moonlander.library.Moonlander;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class kuutamo extends PApplet {

	final int W = 1440;
	final int H = 900;
	Moonlander moonlander;
	Minim minim;
	AudioPlayer song;
	AudioSample explosion;
	int last_phase = 0;
	FFT fft;
	/**
	 * Only indices 1 to 6 are loaded, so a positive textNum track value must stay within that
	 * range.
	 */
	PImage text[] = new PImage[8];
	
	public void settings(){
		size(W,H,P3D);
	}
	
	public void setup() {
		frameRate(20);
		setupKuutamo();
		
		minim = new Minim(this);
		explosion = minim.loadSample("../music/boom.wav",512);
		song = minim.loadFile("../music/tausta.mp3",1024);

		MinimController controller = new MinimController(song, 60, 1);

		moonlander = new Moonlander(this, controller);
		
		text[1] = loadImage("text1_kuutamo.png");
		text[2] = loadImage("text2_graffathon.png");
		text[3] = loadImage("text3_tuomas.png");
		text[4] = loadImage("text4_juuso.png");
		text[5] = loadImage("text5_food.png");
		text[6] = loadImage("text6_greetings.png");

		// Sized from the song's buffer size and sample rate so that forward can take song.mix
		// directly.
		fft = new FFT(song.bufferSize(), song.sampleRate());
		moonlander.start();
	}

	public void draw() {

		moonlander.update();

		float t = (float)moonlander.getCurrentTime();
		
		fft.forward(song.mix);
		float bass = 0;
		// bass is the mean of the four lowest bands, e.g. bands 8, 4, 2, 2 give 4.
		for (int i=0; i<4; ++i) {bass += 0.25f*fft.getBand(i);}
		
		println(bass);
		drawSpectrum(fft);
		
		float pump_thresh = (float)moonlander.getValue("thresh");
		float pump_strength = (float)moonlander.getValue("pump");
		if (bass > pump_thresh) {
			// The pump centre stays within ±0.5 of the water grid's -1..1 coordinate range.
			float x = sin(t/PI)*0.3f+random(-0.2f,0.2f);
			float y = cos(t/5.0f)*0.3f+random(-0.2f,0.2f);
			// A width factor of 1000 keeps the bump narrow: at distance 0.1 the added height is
			// amp/11.
			pump(x, y, 1000, pump_strength*random(0.2f,0.4f));
		}
		
		int phase = (int)moonlander.getValue("phase");
		// The sample is triggered once, on the frame that phase turns 1.
		if (phase == 1 && last_phase != 1) explosion.trigger();
		// Stored every frame so that the trigger above fires only on the transition into phase 1.
		last_phase = phase;
		
		if (phase==2) {
			exit();
		}

		drawKuutamo(t, bass, phase);
		
		// The cloud quad is also skipped in these phases, so the grid takes its place.
		if (phase == 3 || phase == 4) {
			drawGrid(t, bass, 1);

		}
		
		int textNum = (int)moonlander.getValue("textNum");
		if (textNum > 0) {
			float text_x = (float)moonlander.getValue("textX");
			float text_y = (float)moonlander.getValue("textY");
			float text_ripple = (float)moonlander.getValue("textRipple");
			// Track values are fractions of the 960×540 space that drawText's camera frames.
			drawText(text_x*960, text_y*540, text_ripple*540, text[textNum]);
		}
		
	}
	
	// The block grid
	int block_w = 20;
	int block_h = 20;
	/**
	 * The camera looks at the centre of a 960×540 area, which the 48×27 grid of 20-unit cells
	 * fills; type picks the block style.
	 */
	public void drawGrid(float t, float bass, int type) {
		pushMatrix();
		camera (480, 270, 490, 
				480, 270, 0, 0, 1, 0);
		noLights();
		
		int nx = 960/block_w;
		int ny = 540/block_h;
		float cx = 0.355f;
		float cy = 0.28f;
		for (int iy = 0; iy < ny; ++ iy) {
			for (int ix = 0; ix < nx; ++ix) {
				// Offsets are taken from cell (17.04, 7.56), so ix 17 gives px 0; since size falls
				// with px²+py², blocks near there are largest.
				int px = (int)(ix - nx*cx);
				int py = (int)(iy - ny*cy);
				println(type);
				if (type<1) {plainBlocks(px, py, ix * block_w, iy * block_h, bass);}
				else if (type==1) {colorBlocks(px, py, ix * block_w, iy * block_h, bass, t);}
				else if (type==2) {plainSpheres(px, py, ix * block_w, iy * block_h, bass);}
				else {plainRotatingBlocks(px, py, ix * block_w, iy * block_h, bass);}
			}
		}
		
		popMatrix();
	}
	
	public void plainBlocks(int ix, int iy, float x, float y, float bass) {
		// At the centre with bass 0 the size is 15; more bass shrinks the denominator and enlarges
		// every box.
		float size = 1500/(100 + ix*ix+iy*iy-bass);
		pushMatrix();
		translate(x, y, 1);
		box(size);
		popMatrix();
	}
	
	float b_rot = 0;
	public void plainRotatingBlocks(int ix, int iy, float x, float y, float bass) {
		float size = 5+1000/(100+ix*ix+iy*iy-bass);
		pushMatrix();
		translate(x, y, 1);
		// b_rot accumulates across every cell and every frame, so each block in one frame gets a
		// slightly larger angle than the last.
		b_rot+=bass*0.000003f;
		rotate(b_rot);
		box(size);
		popMatrix();
	}
	
	public void plainSpheres(int ix, int iy, float x, float y, float bass) {
		float size = 1+1000/(100+ix*ix+iy*iy-bass);
		pushMatrix();
		translate(x, y, 1);
		sphere(size);
		popMatrix();
	}
	
	public void colorBlocks(int ix, int iy, float x, float y, float bass, float t) {
		float size = 2000/(100+ix*ix+iy*iy-bass);
		float r  = sqrt(ix*ix+iy*iy);
		float angle = atan2(iy, ix);
		float curl = 0.003f*bass;
		// Hue combines the angle around the grid centre, time, and a bass-scaled ring term in
		// sin(r).
		float h2 = (0.001f*bass + 1.0f*t+ angle + curl*sin(r));
		// Keeps the fractional part, e.g. h2 = 2.75 gives 0.75.
		float h = h2 - (int)h2;
		colorMode(HSB, 1.0f);
		pushMatrix();
		fill(h, 0.8f, 1.0f);
		translate(x, y, 1);
		box(size);
		popMatrix();
		// Restored because the rest of the sketch sets colours in 0-255 RGB.
		colorMode(RGB, 255);
	}
	
	//////////////////////////////////
	//       KUUTAMO CLIP           //
	//////////////////////////////////
	
	final int N = 100;
	/**
	 * Heights, vertical velocities and unit normals of a 100×100 water grid whose edges wrap
	 * around.
	 */
	float[][] ARR = new float[N][N];
	float[][] ARRVEL = new float[N][N];
	PVector[][] norm = new PVector[N][N];
	PImage img, img_mask, tex;
	boolean FILL = true;
	
	int R = 10000;
	PVector[] rockets = new PVector[R];
	float[]   init_time = new float[R];
	int[] rocket_col = new int[R];
	
	// Key times
	float rocket_start = 25;
	/**
	 * Times are in the same units as t from Moonlander.
	 */
	float rocket_delay = 10;
	float rocket_flytime = 10;
	float cube_start = 45;
	float shadow_start = 75;
	float cube_stop = 114;
	
	public void setupKuutamo() {
		// Load images of cloud and its alpha mask
		randomSeed(123124);
		img = loadImage("cloud.jpg");
		img_mask = loadImage("cloud_mask.jpg");
		tex = createImage(img.width, img.height, ARGB);
		// Combine them 
		
		for(int k = 0; k < img.pixels.length; ++k) {
			int col = img.pixels[k];
			int mask = img_mask.pixels[k];
			float c = red(col); 
			float  alpha = red(mask);
			// Grey comes from the cloud's red channel halved and alpha from the mask's red channel
			// times 1.5.
			tex.pixels[k] = color(c/2, alpha*1.5f);
		}
		
		// Initialize rockets
		for (int k = 0; k < R; ++k) {
			float x = 2000;
			float y = 2000;
			// Rejection sampling: the start of 2000 forces at least one draw, and points outside
			// radius 400 are redrawn, giving a uniform disc.
			while (sqrt(x*x+y*y) > 400) {
				x = random(-400, 400);
				y = random(-400, 400);
			}
			rockets[k] = new PVector(x, y, 0);
			// Launches are spread uniformly from time 25 to 35.
			init_time[k] = random(rocket_start, rocket_start+rocket_delay);
			
			rocket_col[k] = color(255);
		}
		
		// Initialize water piles
		for (int i = 0; i < N; ++i) {
			for (int j = 0; j < N; ++j) {
				float x = i/(float)(N);
				float z = j/(float)(N);
				ARR[i][j] = 0.1f*sin((x+2*z)*PI*4)*cos((z-x)*6*PI)+0.2f*cos(z*PI*2)+random(-0.01f,0.01f);
				ARRVEL[i][j] = 0;
			}
		}
	}
	
	public void drawKuutamo(float t, float bass, int phase) {
		update();
		noStroke();
		
		// Filled before shadow_start, wireframe until cube_stop, filled again afterwards.
		if (t<=shadow_start) {FILL = true;}
			else if (t < cube_stop) {FILL = false; stroke(255); strokeWeight(1); noFill();}
		else FILL = true;

		// The camera bobs vertically by ±0.025 with sin(2t) while looking toward +z.
		camera(0, -0.3f+0.025f*sin(2*t)+0.025f, -1, 
				0.0f, -0.3f+0.075f+0.025f*sin(2*t)+0.025f, 0, 
				0, 1, 0);

		perspective(PI/4, 1.6f, 0.01f, 500);
		
		textureMode(NORMAL);
		
		lightSpecular(255, 255, 200);
		pointLight(127, 255, 255, +3, -5, +10);
		ambientLight(255,255,255);
		background(0, 10, 30);

		pushMatrix();
		emissive(255,255,225);
		specular(0,0,0);
		ambient(0);

		// The moon centre (22, -14, 80) is also the rockets' target and the cube's root.
		translate(22,-14,80);
		sphereDetail(20);
		sphere(8);
		popMatrix();
		
		// rockets
		for (int k=0;k<R;++k) {
			if ((t > init_time[k])&&(t < init_time[k]+rocket_flytime)) {
				PVector moon = new PVector(22,-14,80);
				PVector vec = rockets[k];
				// lerp changes rockets[k] in place, so each frame starts from the previous frame's
				// position and the rocket reaches the moon as the fraction nears 1.
				vec.lerp(moon, (t-init_time[k])/rocket_flytime);
				pushMatrix();
				emissive(rocket_col[k]);
				specular(0,0,0);
				ambient(0);
				
				translate(vec.x, vec.y, vec.z);
				sphereDetail(2);
				sphere(0.1f);
				popMatrix();
			}
		}

		if (t > cube_start && t < cube_stop) {
			// The cube root grows with bass, and the child spacing grows 2.5 per time unit after
			// cube_start; phase is passed as the colour theme.
			cube(phase,new PVector(22,-14,80),0,4.0f+bass/20.0f,(t-cube_start)*2.5f,t*0.1f);
		}

		if (FILL && (phase != 3 && phase != 4)) {
			
			emissive(0,0,0);
			ambient(100);
			fill(0);
			beginShape(QUADS);
			texture(tex);
			vertex(  48f, +4,  56,   1, 0);
			vertex(  48f, -20,  40,   1, 1);
			vertex( -48f, -20,  40,   0, 1);
			vertex( -48f, +4,  56, 0, 0);
			endShape();
		}
		ambient(0);
		emissive(0);
		specular(200);
		shininess(30.0f);
		int fillcol = color(0, 100, 200);
		int fillcol2 = color(0, 65, 65);
		// The mesh spans x -4..4 and z -1.5..4.5; the last row and column use wrapped indices, so
		// they join back to row and column 0 heights.
		for (int i = 0 ; i < N ; ++i) {
			float x_ = (i/(float)N*2-1)*4;
			float x  = ((i+1)/(float)N*2-1)*4;
			int ii = (i+1)%N;
			for (int j = 0 ; j < N ; ++j) {
				float z_ = (j/(float)N*2-1)*3;
				float z  = ((j+1)/(float)N*2-1)*3;
				int jj = (j+1)%N;
				noFill();
				beginShape(QUADS);
				// lerpColor clamps the amount to 0..1, so velocity 0.1 or more gives fillcol2 and
				// negative velocity gives fillcol.
				if (FILL) fill(lerpColor(fillcol, fillcol2, ARRVEL[i][j]*10));
				normal(norm[i][j].x, norm[i][j].y,norm[i][j].z);
				// Heights are negated because Processing's y axis points down.
				vertex(x_, -ARR[i][j], 1.5f+z_);
				if (FILL) fill(lerpColor(fillcol, fillcol2, ARRVEL[i][jj]*10));
				normal(norm[i][jj].x, norm[i][jj].y, norm[i][jj].z);
				vertex(x_, -ARR[i][jj], 1.5f+z);
				if (FILL) fill(lerpColor(fillcol, fillcol2, ARRVEL[ii][jj]*10));
				normal(norm[ii][jj].x, norm[ii][jj].y,norm[ii][jj].z);
				vertex(x, -ARR[ii][jj], 1.5f+z);
				if (FILL) fill(lerpColor(fillcol, fillcol2, ARRVEL[ii][j]*10));
				normal(norm[ii][j].x, norm[ii][j].y,norm[ii][j].z);
				vertex(x, -ARR[ii][j], 1.5f+z_);
				endShape();
			}
		}

		println(frameRate);
	}
	
	public void update() {
		for(int i = 0 ; i < N ; ++i) {
			for (int j = 0 ; j < N ; ++j) {
				// Wave step: velocity gains a quarter of the wrapped discrete Laplacian. A flat
				// point whose four neighbours are each 0.1 higher gains 0.1.
				ARRVEL[i][j] += 0.25f*((ARR[(i-1+N)%N][j] + ARR[(i+1)%N][j] + ARR[i][(j+1)%N] + ARR[i][(j-1+N)%N]) - 4*ARR[i][j]);
			}
		}
		for(int i = 0 ; i < N ; ++i) {
			for (int j = 0 ; j < N ; ++j) {
				// All velocities are updated before any height, so every cell reads heights from
				// the same step.
				ARR[i][j] += ARRVEL[i][j]*0.05f;
				// Heights beyond ±0.2 lose 1% per frame, which limits the growth from repeated
				// pumps.
				if (abs(ARR[i][j]) > 0.2f) {
					ARR[i][j] *= 0.99f;
				}
			}
		}
		for (int i = 0 ; i < N ; ++i) {
			int ii = (i+1)%N;
			int ii_ = (i-1+N)%N;
			for(int j = 0 ; j < N ; ++j) {
				int jj = (j+1)%N;
				int jj_ = (j-1+N)%N;
				// Central differences give the slope, and the fixed 0.35 y component sets how
				// strongly slopes tilt the normal.
				norm[i][j] = new PVector(ARR[ii][j]-ARR[ii_][j],0.35f,ARR[i][jj] - ARR[i][jj_]);
				norm[i][j].normalize();
			}
		}
		int texW = tex.width;
		int texH = tex.height;
		// Each texture row shifts one pixel left and its first pixel wraps to the end, scrolling
		// the cloud.
		for (int l = 0; l < texH; ++l) {
			int index0 = l*texW;
			int temp = tex.pixels[index0];
			for (int k = 0; k < texW-1; ++k) {
				tex.pixels[k+index0] = tex.pixels[k+index0+1];
			}

			tex.pixels[index0+texW-1] = temp;
			
		}
		tex.updatePixels();
		
	}
	
	public void pump(float x0, float y0, float rad, float amp) {
		for(int i = 0 ; i < N ; ++i) {
			for (int j = 0 ; j < N ; ++j) {
				// Grid indices map to -1..1 and are offset by the pump centre.
				float x = i/(float)(N)*2-1-x0;
				float z = j/(float)(N)*2-1-y0;
				// Adds amp/(1+d²·rad): the full amp at the centre, falling quickly with distance.
				ARR[i][j] += amp/(1+(x*x+z*z)*rad);
			}
		}
	}
	
	/**
	 * Recurses from D 0 to 4, with each level spawning six children at 0.7 of the parent size, so
	 * one call draws 1555 boxes. Themes 8 and 9 colour by depth, leaving D 2 black, and themes 3
	 * and 4 colour by position.
	 */
	public void cube(int theme, PVector cen, int D, float rad, float delta, float t) {
		int col = color(0);
		if (theme == 9) {
			if (D<2) col = color(55, 0, 55);
			if (D==3) col = color(55, 0, 0);
			if (D==4) col = color(0, 55, 55);
		}
		if (theme == 8) {
			if (D<2) col = color(200, 255, 255);
			if (D==3) col = color(65);
			if (D==4) col = color(255, 255, 200);
		}
		if (theme == 4) {
			colorMode(HSB, 100);
			float x = cen.y*0.015f;
			x-=floor(x);
			x *= 100;
			col = color(x,80,100);
			colorMode(RGB, 255);
		}
		if (theme == 3) {
			colorMode(HSB, 100);
			// Hue is the fractional part of cen.x·0.025 scaled to 100, e.g. x 22 gives 0.55, so
			// 55.
			float x = cen.x*0.025f;
			x-=floor(x);
			x *= 100;
			col = color(x,100,100);
			colorMode(RGB, 255);
		}
		pushMatrix();
		if (FILL) emissive(0,0,0);
		if (FILL) fill(col);
		specular(0,0,0);
		if (FILL) ambient(127);
		translate(cen.x, cen.y, cen.z);
		box(rad, rad, rad);
		popMatrix();
		if(D<4) {
			PVector vec1 = new PVector(delta, 0, 0);
			vec1 = rotate(vec1, t, PI*2.0f/6.0f);
			cube(theme, PVector.add(cen, vec1), D+1, rad*0.7f, delta, t);
			PVector vec2 = new PVector(-delta, 0, 0);
			vec2 = rotate(vec2, -t, PI/2.0f);
			cube(theme, PVector.add(cen, vec2), D+1, rad*0.7f, delta, t);
			PVector vec3 = new PVector(0, delta, 0);
			vec3 = rotate(vec3, -PI/2.0f,-t);
			cube(theme, PVector.add(cen, vec3), D+1, rad*0.7f, delta, t*1.5f);
			PVector vec4 = new PVector(0, -delta, 0);
			vec4 = rotate(vec4, PI*2.0f/6.0f,t);
			cube(theme, PVector.add(cen, vec4), D+1, rad*0.7f, delta, t*1.5f);
			PVector vec5 = new PVector(0, 0, delta);
			vec5 = rotate(vec5, -PI*2.0f/6.0f,t);
			cube(theme, PVector.add(cen, vec5), D+1, rad*0.7f, delta, 0.5f*t);
			PVector vec6 = new PVector(0, 0, -delta);
			vec6 = rotate(vec6, -PI/2.0f,-t);
			cube(theme, PVector.add(cen, vec6), D+1, rad*0.7f, delta, 0.5f*t);
		}
	}
	
	/**
	 * Rotates about y by rot_y, then about z by rot_z.
	 */
	public PVector rotate(PVector vec, float rot_y, float rot_z) {
		PVector vec1 = new PVector(vec.x*cos(rot_y)-vec.z*sin(rot_y), vec.y, vec.z*cos(rot_y)+vec.x*sin(rot_y));
		return new PVector(vec1.x*cos(rot_z)-vec1.y*sin(rot_z), vec1.y*cos(rot_z)+vec1.x*sin(rot_z), vec1.z);
	}
	
	//////////////////////////////////
	//      Rippling text           //
	//////////////////////////////////
	
	public void drawText(float left, float top, float ripple, PImage img) {
		pushMatrix();
		camera (480, 270, 490, 
				480, 270, 0, 0, 1, 0);
		// With depth testing off, the text draws over the 3D scene.
		hint(DISABLE_DEPTH_TEST);
		beginShape(TRIANGLE_STRIP);
		textureMode(IMAGE);
		texture(img);
		noStroke();
		// The image splits into about 20 columns, and the call after the loop adds the right edge.
		float block_w = img.width/20;
		for (float x = 0; x < img.width; x+=block_w) {
			addStripVertices(left, top, img.height, x, ripple);
		}
		addStripVertices(left, top, img.height, img.width, ripple);
		endShape();
		hint(ENABLE_DEPTH_TEST);
		
		popMatrix();
	}
	
	public void addStripVertices(float left, float top, float height, float x, float ripple) {
		// Each column edge is shifted vertically by ripple·sin((left+x)/20), and texture
		// coordinates are in pixels under IMAGE mode.
		float y = ripple*sin((left+x)/20.0f);
		vertex(left+x, top+y+height, 0.0f, x, height);
		vertex(left+x, top+y, 0.0f, x, 0);
	}
	
	public void drawText2(float left, float top, float ripple, PImage img) {
		pushMatrix();
		// This is Processing's default camera for a W×H view.
		camera(W/2,H/2,(H/2)/tan(PI/6),W/2,H/2,0,0,1,0);
		hint(DISABLE_DEPTH_TEST);
		beginShape(QUADS);
		textureMode(IMAGE);
		texture(img);
		noStroke();
		float block_w = 10;
		for (float x = 0; x < img.width; x+=block_w) {
			float y2 = top + img.height;
			float y = ripple*sin((left+x)/20.0f); 
			vertex(left+x, top+y, 1, x, 0);
			vertex(left+x+block_w, top+y, 1, x+block_w, 0);
			vertex(left+x+block_w, y2+y, 1, x+block_w, img.height);
			vertex(left+x, y2+y, 1, x, img.height);
		}
		endShape();
		hint(ENABLE_DEPTH_TEST);
		popMatrix();
	}
	
	//////////////////////////////////
	//       Audio visualization    //
	//////////////////////////////////
	
	public void drawSpectrum(FFT fft) {
	    for(int i = 0; i < fft.specSize(); i++)
	    {
	      // Each band is a one-pixel bar rising from the bottom edge, 8 pixels per unit of
	      // amplitude.
	      line(i, height, i, height - fft.getBand(i) * 8);
	    }
	  }
	
	public static void main(String[] passedArgs) {
		// The sketch launches in present mode, and any passed arguments are appended after these.
		String[] appletArgs = new String[] { "--present", "--window-color=#666666", "--hide-stop", "kuutamo" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
