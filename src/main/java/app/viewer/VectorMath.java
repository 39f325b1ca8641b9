/*
 * Static helpers for 3-component double vectors: normalize, subtract, dot, cross and tolerance
 * tests for parallel and perpendicular.
 */
package app.viewer;

public class VectorMath {

	public static void normalize(double[] v)
	{
		// A zero vector gives NaN components, because 0/0 is NaN.
		double d=Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]);
		v[0]=v[0]/d;
		v[1]=v[1]/d;
		v[2]=v[2]/d;
	}
	
	public static void subtract(double[] v1,double[] v2,double[] res)
	{
		res[0]=v1[0]-v2[0];
		res[1]=v1[1]-v2[1];
		res[2]=v1[2]-v2[2];
	}
	
	public static double[] subtract(double[] v1,double[] v2)
	{
		double[] res=new double[3];
		VectorMath.subtract(v1,v2,res);
		return res;
	}
	
	public static double dot(double[] v1,double[] v2)
	{
		return v1[0]*v2[0]+v1[1]*v2[1]+v1[2]*v2[2];
	}
	
	public static void crossInto(double[] v1,double[] v2,double[] res)
	{
		// Using locals first lets res be the same array as v1 or v2.
		double i=v1[1]*v2[2]-v1[2]*v2[1];
		double j=-(v1[0]*v2[2]-v1[2]*v2[0]);
		double k=v1[0]*v2[1]-v1[1]*v2[0];
		res[0]=i;
		res[1]=j;
		res[2]=k;
	}
	
	public static double[] cross(double[] v1,double[] v2)
	{
		double[] res=new double[3];
		VectorMath.crossInto(v1,v2,res);
		return res;
	}
	
	public static boolean isParallel(double[] v1,double[] v2)
	{
		boolean res=false;
		if (v1!=null && v2!=null && v1.length==3 && v2.length==3)
		{
			// This assumes unit vectors. (1,0,0) and (-1,0,0) give a dot of -1, so opposite
			// directions count as parallel.
			if (Math.abs(1-Math.abs(VectorMath.dot(v1,v2)))<0.01) res=true;
		}
		return res;
		
	}

	public static boolean isPerpendicular(double[] v1,double[] v2)
	{
		boolean res=false;
		if (v1!=null && v2!=null && v1.length==3 && v2.length==3)
		{	
			if (Math.abs(VectorMath.dot(v1,v2))<0.01) res=true;
		}
		return res;
		
	}
	
}
