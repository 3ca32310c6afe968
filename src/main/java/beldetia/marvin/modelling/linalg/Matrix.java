/*
 * Copies a possibly ragged two-dimensional array into a rectangular one whose column count is the
 * longest row; shorter rows are padded with zeros.
 */
package beldetia.marvin.modelling.linalg;

public class Matrix {
    public double[][] a;
    public int cols;
    public int rows;

    public Matrix(double[][] d) {
        this.rows = d.length;
        this.cols = 0;

        int i;
        for(i = 0; i < this.rows; ++i) {
            if (d[i].length > this.cols) {
                this.cols = d[i].length;
            }
        }

        this.a = new double[this.rows][this.cols];

        for(i = 0; i < this.rows; ++i) {
            for(int j = 0; j < d[i].length; ++j) {
                this.a[i][j] = d[i][j];
            }
        }

    }
}
